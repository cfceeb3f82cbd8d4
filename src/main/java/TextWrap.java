/*
 * Breaks text into lines whose TextRenderer width, colour codes not counted, fits width: at a
 * newline, else at the line's last space, else mid-word; null text gives no lines.
 */
import java.util.Vector;

/** Breaks a text into lines no wider than a width, at spaces where it can. */
public final class TextWrap
{
	public static String[] wrap(String text, int width)
	{
		Vector lines = new Vector();
		if( text != null )
		{
			int start = 0;
			while( start < text.length() )
			{
				int end = start;
				int lastSpace = -1;
				while( end < text.length() && text.charAt( end ) != '\n'
				    && TextRenderer.width( text.substring( start, end + 1 ) ) <= width )
				{
					if( text.charAt( end ) == ' ' )
						lastSpace = end;
					end++;
				}
				// When it stops before a non-newline character it breaks at the last space after
				// start; a first character that alone is too wide still gets a line, so start
				// always moves on.
				if( end < text.length() && text.charAt( end ) != '\n' && lastSpace > start )
					end = lastSpace;
				else if( end == start && text.charAt( end ) != '\n' )
					end++;
				lines.addElement( text.substring( start, end ).trim() );
				// The space or newline the line broke at is dropped.
				start = end < text.length() && (text.charAt( end ) == ' ' || text.charAt( end ) == '\n') ? end + 1 : end;
			}
		}
		String[] result = new String[ lines.size() ];
		lines.copyInto( result );
		return result;
	}
}
