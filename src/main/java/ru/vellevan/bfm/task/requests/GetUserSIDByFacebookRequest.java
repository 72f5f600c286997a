package ru.vellevan.bfm.task.requests;

/**
 * Signs in with a Facebook user name (or e-mail) and access token; the answer holds the session id.
 */
public class GetUserSIDByFacebookRequest extends Request {
	public String userName;
	public String token;

	public GetUserSIDByFacebookRequest(String userName, String token) {
		super("getUserSIDByFacebook");
		// Both values are sent as given; nothing is checked for null here.
		this.userName = userName;
		this.token = token;
	}
}
