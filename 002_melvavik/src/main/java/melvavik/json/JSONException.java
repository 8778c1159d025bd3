/*
 * Carries only a message; parse errors have the text position added to it.
 */
package melvavik.json;

/**
 * Thrown on malformed JSON text and on a missing or mistyped value. Unchecked, so callers parse
 * without try.
 */
public class JSONException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public JSONException(String message)
	{
		super(message);
	}
}
