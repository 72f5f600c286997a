package ru.vellevan.bfm.task.requests;

/**
 * Signs in with login and password; the answer holds the session id.
 */
public class GetUserSIDRequest extends Request {
	public String login;
	public String password;

	public GetUserSIDRequest(String login, String password) {
		super("getUserSID");
		// Stored as given; no trimming or null check happens here.
		this.login = login;
		this.password = password;
	}
}
