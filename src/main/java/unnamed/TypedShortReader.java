package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Utility class for reading short from data stream with specific type.
 */
public final class TypedShortReader
{
	private TypedShortReader()
	{
	}

	/**
	 * Reads {@code short} from given data input stream using specified type.
	 * 
	 * <ul> <li><b>0</b> - unsigned {@code byte} from [0; 255] range
	 * <li><b>1</b> - unsigned {@code short} from [0; 65535] range
	 * <li><b>2</b> - signed {@code byte}
	 * <li><b>3</b> - signed {@code short}
	 * <li>any other type yields 0 without reading </ul>
	 * 
	 * @param stream data input stream
	 * @param type data type
	 * @return {@code short} value
	 * @throws IOException if reading from the stream fails
	 */
	public static final short readTypedShort( final DataInputStream stream, final int type ) throws IOException
	{
		final short value;

		switch( type )
		{
		case 0:
			// Casting to short keeps the 0 to 255 range exactly.
			value = (short) stream.readUnsignedByte();
			break;

		case 1:
			// Casting to short makes values above 32767 negative. For example, 65535 becomes -1.
			value = (short) stream.readUnsignedShort();
			break;

		case 2:
			value = (short) stream.readByte();
			break;

		case 3:
			value = stream.readShort();
			break;

		// An unknown type reads nothing, so the stream stays in step only if the data has no field
		// for it.
		default:
			value = 0;
		}

		return value;
	}
}
