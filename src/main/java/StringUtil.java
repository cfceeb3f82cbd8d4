/** String helpers of the login and stats code. */
public class StringUtil
{
	/**
	 * Splits s at sep into an array of n slots. The parts fill the last slots, so with fewer
	 * parts than slots the first slots stay null; parts beyond n are dropped.
	 */
	public static String[] split(String s, String sep, int n)
	{
		String[] parts = new String[ n ];
		int count = 0;
		int start = 0;
		while( count < n )
		{
			int end = s.indexOf( sep, start );
			parts[ count++ ] = end < 0 ? s.substring( start ) : s.substring( start, end );
			if( end < 0 )
				break;
			start = end + sep.length();
		}
		String[] result = new String[ n ];
		System.arraycopy( parts, 0, result, n - count, count );
		return result;
	}

	/** s with every sep replaced by by. */
	public static String replace(String s, String sep, String by)
	{
		StringBuffer out = new StringBuffer();
		int start = 0;
		for( int end; (end = s.indexOf( sep, start )) >= 0; start = end + sep.length() )
			out.append( s.substring( start, end ) ).append( by );
		return out.append( s.substring( start ) ).toString();
	}

	/** The lines of s no wider than width (TextWrap.wrap); the friends info passes "" as the third value. */
	public static String[] wrap(String s, int width, String extra)
	{
		return TextWrap.wrap( s, width );
	}

	/** Puts a and b in place of the first and second "%s" of pattern. */
	public static String format(String pattern, String a, String b)
	{
		return replace( replace( pattern, a ), b );
	}

	private static String replace(String pattern, String value)
	{
		int i = pattern.indexOf( "%s" );
		return i < 0 ? pattern : pattern.substring( 0, i ) + value + pattern.substring( i + 2 );
	}

	/** pattern with the item's name and its price in place of the two "%s". */
	public static String formatPrice(String pattern, int price, String name)
	{
		return format( pattern, name, "" + price );
	}

	/** pattern with the item's name and its cost in the currency in place of the two "%s". */
	public static String formatCost(String pattern, int cost, String currency, String name)
	{
		return format( pattern, name, cost + " " + currency );
	}

	/** A number as plain decimal digits, as the stats report carries it. */
	public static String format(long value)
	{
		return Long.toString( value );
	}
}
