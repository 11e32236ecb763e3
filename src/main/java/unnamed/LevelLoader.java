/*
 * Reads a level database stream into one short array per level, with the components of a level
 * packed back to back. Each component starts with a common header passed to ElementOps, with label
 * and hint strings looked up in TextResources, and then a body chosen by 3-bit groups of its
 * metadata word. The body decides how many shorts the component takes. unloadLevels clears the
 * tree and the data together.
 */
package unnamed;

import java.io.DataInputStream;

/** 
 * Class responsible for loading levels from a level database.
 */
public final class LevelLoader
{
	static int levelCount = 0;
	static short[][] levelData = null;

	private LevelLoader()
	{
	}

	/**
	 * Loads levels using data from specified level database. Also uses strings
	 * database for components' text.
	 * 
	 * @param fileName
	 *            level database filename
	 */

	public static void loadLevels( String fileName )
	{
		try
		{
			final DataInputStream dis = ResourceLoader.openStream( fileName );

			int i = 0;
			short levelSize;
			int offset = 0;
			int componentNumber;

			try
			{
				// The first byte is kept in levelCount; the second byte is what sizes levelData
				// and drives the loop.
				LevelLoader.levelCount = dis.read();

				final int levelCount = dis.read();
				LevelLoader.levelData = new short[levelCount][];

				while( i < levelCount )
				{
					// For each level, one short is skipped and the next gives the level length in
					// shorts, which bounds the component loop.
					dis.readShort();
					levelSize = dis.readShort();
					short[] level = new short[levelSize];
					LevelLoader.levelData[  i++ ] = level;
					offset = 0;
					componentNumber = 0;
					level[7] = -1;

					do
					{
						short metadata = dis.readShort();
						short tagWithBits = dis.readShort();
						int sizeTag = dis.read();

						ElementOps.reset( level, offset, metadata, tagWithBits, (short) sizeTag );
						level[offset + 22] = (short) dis.readByte();
						sizeTag = dis.readByte();
						char[] label = null;

						// A tag of 0 or -3 means no string id follows in the stream; any other tag
						// reads a 4-byte id.
						if( sizeTag != 0 && sizeTag != -3 )
						{
							label = TextResources.getString(  dis.readInt() );
						}

						ElementOps.setLabel( level, offset, label, (byte) sizeTag );
						sizeTag = dis.readByte();
						char[] description = null;

						if( sizeTag != 0 && sizeTag != -3 )
						{
							description = TextResources.getString(  dis.readInt() );
						}

						ElementOps.setHint( level, offset, description, (byte) sizeTag );

						// componentNumber is reused as the component's length in shorts; 25 covers
						// a header with no body.
						componentNumber = 25;

						int shift;

						// find the highest 3-bit group of the metadata
						for( shift = 0; metadata >>> shift != 0; shift += 3 )
						{
						}

						// Groups are visited from the highest down, and each kind is the whole
						// value shifted, not masked: metadata 25 (binary 011 001) gives kind 3 at
						// shift 3 and then kind 25 at shift 0, so the text is read and the length
						// ends at 33.
						for( shift -= 3; shift >= 0; shift -= 3 )
						{
							int kind;

							switch( kind = metadata >>> shift )
							{
							case 1:
								componentNumber = dis.readShort();
								break;

							// TEXT
							case 3:
								level[offset + 29] = -1;
								level[offset + 25] = -1;
								level[offset + 26] = -1;

								char[] text = TextResources.getString(  dis.readInt() );
								TextWidget.setText( level, offset, text );

								short flags = dis.readShort();
								TextWidget.setFlags( level, offset, flags );

								componentNumber = 30;
								break;

							case 2:
								componentNumber = dis.read();
								level[offset + 25] = (short) componentNumber;
								componentNumber = dis.read();
								level[offset + 26] = (short) componentNumber;

								for( int k = 0; k < componentNumber; SpriteRenderer.setSlot(level, offset, k++, (short) dis.readShort()) )
									;

								componentNumber += 30;
								break;

							case 25:
								level[offset + 30] = (short) dis.read();
								componentNumber = 33;
								break;

							case 4:
								int width = dis.read();
								int height = dis.read();

								// Width sits in the low byte and height in the high byte, so 3 by
								// 2 packs to 0x0203.
								short dim = (short) ( width | height << 8 );

								level[offset + 26] = dim;
								level[offset + 25] = -1;
								componentNumber = 27;
								break;
							}
						}
						offset += componentNumber;
					}
					while( offset < level.length );
				}
			}
			finally
			{
				dis.close();
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * Clears loaded level (if exists).
	 * <p>Also clears tree.
	 */
	public static void unloadLevels()
	{
		ComponentTree.unload();
		LevelLoader.levelData = null;
		ComponentTree.initLayout();
	}
}
