/*
 * A result holder for generation steps: a status code, a progress value and a message. The setters
 * return the same object, so initGenerateEngine can build its result in one chain such as
 * setMessage(msg).setStatus(status).
 */
package norberix.http.modulars.smcms;

public class SmMessage {
	
	private int status;
	private float progress;
	private String message;
	
	public SmMessage() {
		super();
	}
	public SmMessage(int status, float progress, String message) {
		super();
		this.message = message;
		this.status = status;
		this.progress = progress;
	}
	public int getStatus() {
		return status;
	}
	public SmMessage setStatus(int status) {
		this.status = status;
		return this;
	}
	public float getProgress() {
		return progress;
	}
	public SmMessage setProgress(float progress) {
		this.progress = progress;
		return this;
	}
	public String getMessage() {
		return message;
	}
	public SmMessage setMessage(String message) {
		this.message = message;
		return this;
	}
}
