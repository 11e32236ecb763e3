/*
 * Holds localized string tables in static fields. loadLanguages reads language names and
 * two-character codes. loadTable builds a file name carrying the current language's code and reads
 * one table through readTable into its slot. getString resolves a packed index against the offsets
 * readTable leaves in tableOffsets, so a table must be loaded before its strings are read.
 * formatArgs fills $-placeholders, and wrapText breaks text into lines that fit a font width.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

public final class TextResources
{
	private static int[] tableOffsets;
	private static char[][] languageNames;
	private static int language = -1;
	private static char[] languageCodes;
	private static char[][][] tables;

	private TextResources()
	{
	}

	public static void loadTable(int n, String s)
	{
		if (languageCodes != null)
		{
			// Without a chosen language, code pair 0 is used; the two characters go right before
			// the last dot, so "/t.dat" with code "ab" becomes "/tab.dat".
			int idx = ( language == -1 ) ? 0 : language;
			StringBuffer b = new StringBuffer( s );
			int dotPos = s.lastIndexOf( '.' );
			s = b.insert( dotPos, ( languageCodes != null ) ? (new char[]
			{
					languageCodes[idx << 1], languageCodes[( idx << 1 ) + 1]
			}) : null ).toString();
		}
		char[][] texts = readTable( s, n );
		if (tables == null)
		{
			tables = new char[tableOffsets == null ? 0 : tableOffsets.length - 1][][];
		}
		tables[n] = texts;
	}

	public static boolean isLoaded(int tableIndex)
	{
		return ( tables != null && tables[tableIndex] != null );
	}

	private static char[][] readTable(String path, int resIdx)
	{
		char[][] result = null;
		try
		{
			DataInputStream dis = ResourceStore.openStream( path );
			try
			{
				// Read offsets
				int count = dis.readUnsignedByte();
				// Each file starts with an unsigned byte count and count shorts of table sizes,
				// summed into start offsets: sizes 4, 2 and 5 give offsets 0, 4, 6 and 11.
				tableOffsets = new int[count + 1];
				int total = 0;
				for (int k = 0; k < count; k++)
				{
					int more = dis.readShort();
					total += more;
					tableOffsets[k + 1] = total;
				}

				int from = tableOffsets[resIdx];
				int to = tableOffsets[resIdx + 1];
				result = new char[to - from][];

				String s;
				int offset = 0;
				// Strings before the wanted table are read and dropped: for table 1 above, four
				// are skipped and two kept. Every call rewrites the shared tableOffsets.
				for (int i = 0; i < to; i++)
				{
					if (( s = dis.readUTF() ) == null)
					{
						break;
					}
					if (i >= from)
					{
						result[offset++] = s.toCharArray();
					}
				}
			}
			finally
			{
				dis.close();
			}

		}
		catch (Exception exception)
		{
		}
		return result;
	}

	public static void unload(int tableIndex)
	{
		if (isLoaded( tableIndex ))
		{
			tables[tableIndex] = null;
		}
	}

	public static char[] getString(int strIdx)
	{
		char[] result = null;
		if (strIdx >= 0)
		{
			// The high 16 bits pick the table, and the low 16 bits hold the string's number across
			// all tables: (1 << 16) | 5 with offsets 0, 4, ... gives entry 1 of table 1. A
			// negative or out-of-range index gives null.
			int strOffs = ( strIdx & 0xFFFF );
			int tableIdx = ( strIdx >>> 16 );
			int strIdx2 = strOffs - tableOffsets[tableIdx];
			char[][] table = tables[tableIdx];
			if (strIdx2 >= 0 && strIdx2 < table.length)
			{
				result = table[strIdx2];
			}
		}
		return result;
	}

	public static int getLanguage()
	{
		return language;
	}

	public static void setLanguage(int language2)
	{
		language = language2;
	}

	public static void loadLanguages()
	{
		try
		{
			DataInputStream dis = ResourceStore.openStream( "/langs.utf8" );
			try
			{
				// Read languages
				int i1 = dis.readShort();
				// The first short counts code characters, two per language; each language then
				// follows as two UTF strings, a name and a code whose first two characters are
				// kept.
				languageNames = new char[i1 / 2][];
				languageCodes = new char[i1];
				for (int i2 = 0; i2 < languageNames.length; i2++)
				{
					languageNames[i2] = dis.readUTF().toCharArray();
					System.arraycopy( dis.readUTF().toCharArray(), 0, languageCodes, i2 << 1, 2 );
				}
				// end of read languages
			}
			finally
			{
				dis.close();
			}
		}
		catch (Exception ex)
		{
		}
	}

	public static char[] getLanguageName(int langIdx)
	{
		return languageNames[langIdx];
	}

	public static int getLanguageCount()
	{
		return languageNames == null ? 1 : languageNames.length;
	}

	// Replaces $0..$9 with the matching argument; "$$" gives a single '$'
	public static char[] formatArgs(char[] text, char[][] args)
	{
		if (args != null && args.length > 0)
		{
			int len = 0, pos = 0, afterDollar = 0;
			int start = 0;
			StringBuffer buffer = new StringBuffer();

			// For "a$1b" with args[1] = "X", the $ sets afterDollar; the digit flushes "a",
			// appends "X" and moves start past itself, and "b" is added after the loop. In "$$"
			// the second $ flushes text through the first one and skips itself, leaving one $. If
			// nothing is replaced, start stays 0 and the original array is returned.
			for (; pos < text.length; pos++)
			{
				char c = text[pos];
				if (c == '$')
				{
					if (afterDollar != 0)
					{
						if (( len = pos - start ) != 0)
						{
							buffer.append( text, start, len );
						}
						start = pos + 1;
					}
					afterDollar = ( afterDollar == 0 ) ? 1 : 0;
				}
				else
				{
					if (afterDollar != 0 && c >= '0' && c <= '9')
					{
						if (( len = pos - 1 - start ) != 0)
						{
							buffer.append( text, start, len );
						}
						buffer.append( args[c - '0'] );
						start = pos + 1;
					}
					afterDollar = 0;
				}
			}
			if (start != 0)
			{
				if (( len = text.length - start ) != 0)
				{
					buffer.append( text, start, len );
				}
				text = new char[buffer.length()];
				buffer.getChars( 0, buffer.length(), text, 0 );
			}
		}

		return text;
	}

	public static char[][] wrapText(GraphicalFont font, char[] text, int width)
	{
		// Empty text gives one empty line. Otherwise characters gather in buffer, and the line is
		// measured at each space, newline and the last character, leaving out a trailing space.
		int textLen = text.length;
		Vector result = new Vector();

		if (textLen == 0)
		{
			result.addElement( text );
		}
		else
		{
			StringBuffer buffer = new StringBuffer();
			int lineStart = 0;
			int lastSpace = 0;
			int lastSpaceLen = 0;
			for (int i = 0; i < textLen; i++)
			{
				char c = text[i];
				boolean emit = false;

				// Line breaks and soft break characters are not drawn
				if (c != '\n' && c != 0x82 && c != 0x200b && c != 0xad)
				{
					buffer.append( c );
				}
				if (c == ' ' || i == textLen - 1 || c == '\n')
				{
					int chunkLen = buffer.length();
					if (c == ' ')
					{
						chunkLen--;
					}
					char[] chunk = new char[chunkLen];
					if (chunkLen != 0)
					{
						buffer.getChars( 0, chunkLen, chunk, 0 );
					}

					if (font.charsWidth( chunk, 0, chunkLen ) > width)
					{
						if (lastSpace == 0)
						{
							// No space to break at: try a soft break character first
							boolean found = false;
							int skipped = 0;
							// Scanning back from i, skipped counts the characters after the
							// nearest soft break. A soft hyphen also reserves room for the '-' it
							// adds, and i moves to the break so the scan resumes after it.
							for (int k = i; k >= lineStart; k--)
							{
								if (text[k] != 0x82 && text[k] != 0x200b && text[k] != 0xad)
								{
									skipped++;
								}
								else
								{
									boolean hyphen = text[k] == 0xad;
									int limit = width;
									if (hyphen)
									{
										char[] dash = { '-' };
										limit -= font.charsWidth( dash, 0, dash.length );
									}
									if (font.charsWidth( chunk, 0, buffer.length() - skipped ) <= limit)
									{
										buffer.setLength( buffer.length() - skipped );
										if (hyphen)
										{
											buffer.append( '-' );
										}
										i = k;
										found = true;
										break;
									}
								}
							}
							if (!found)
							{
								// Cut the word where it stops fitting
								for (int k = 2; k <= buffer.length(); k++)
								{
									// Example: if 5 characters fit and a word has 8, k = 6 is the
									// first that is too wide, so the buffer keeps 5 and i is set
									// so that the sixth character starts the next line.
									if (font.charsWidth( chunk, 0, k ) > width)
									{
										buffer.setLength( k - 1 );
										i = lineStart + ( k - 1 ) - 1;
									}
								}
							}
						}
						else
						{
							// Falls back to the last space that fit: the buffer is cut to the text
							// before that space, and i returns to it, so the loop resumes after
							// the space.
							buffer.setLength( lastSpaceLen );
							i = lastSpace;
						}
						emit = true;
					}
					else if (i != textLen - 1 && c != '\n')
					{
						lastSpace = i;
						lastSpaceLen = buffer.length() - 1;
					}
					else
					{
						emit = true;
					}
				}

				if (emit)
				{
					int len = buffer.length();
					char[] line = new char[len];

					if (len != 0)
					{
						buffer.getChars( 0, len, line, 0 );
					}

					buffer = new StringBuffer();

					result.addElement( line );
					lastSpace = 0;
					lastSpaceLen = 0;
					// The next line starts right after the character where this one ended.
					lineStart = i + 1;
				}
			}
		}

		int size = result.size();
		char[][] lines = new char[size][];

		for (int l = 0; l < size; l++)
		{
			lines[l] = (char[]) result.elementAt( l );
		}
		return lines;
	}
}
