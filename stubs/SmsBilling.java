/**
 * Stand-in for the operator's SMS billing service (the payment SDK the
 * original game sent its purchase and activation SMS through). That service
 * is not part of this project and is not rebuilt: every request answers
 * "not paid". Only a test's own call to setPaidForTest may make it answer
 * "paid"; no key, setting or start-up option does.
 */
public class SmsBilling
{
	private static boolean paid;

	/** Tests only. */
	public static void setPaidForTest(boolean value)
	{
		paid = value;
	}

	/** Sends the billing SMS for purchase type/arg; true when it was paid. */
	public static boolean send(int type, int arg)
	{
		return paid;
	}
}
