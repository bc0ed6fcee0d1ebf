/*
 * Callback that receives each string message a ClientHandler reads.
 */
package norberix.http.utills.nettool;

public interface ClientChannelRead{
	void tackle(String s);
}
