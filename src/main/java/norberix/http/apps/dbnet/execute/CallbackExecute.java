/*
 * Declares a class with no members.
 */
package norberix.http.apps.dbnet.execute;

public class CallbackExecute{

}
