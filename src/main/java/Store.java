import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The game's saved records in one RecordStore: record 1 the saved user name and password, record
 * 4 the settings (the quick bar's options A and B, then the messages' settings).
 */
public final class Store
{
	private static final String NAME = "game";

	/** Writes record id from the current values, or empties it when keep is false. */
	public static void save(boolean keep, int id)
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream( bytes );
			if( keep && id == 1 )
			{
				out.writeUTF( LoginScreen.userName );
				out.writeUTF( LoginScreen.password );
			}
			if( keep && id == 4 )
			{
				out.writeBoolean( GameCore.optionA );
				out.writeBoolean( GameCore.optionB );
				for( int i = 0; i < Settings.values.length; i++ )
					out.writeByte( Settings.values[ i ] );
			}
			byte[] data = bytes.toByteArray();
			RecordStore rs = RecordStore.openRecordStore( NAME, true );
			while( rs.getNextRecordID() <= id )
				rs.addRecord( null, 0, 0 );
			rs.setRecord( id, data, 0, data.length );
			rs.closeRecordStore();
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	/** Reads record id back into the values it holds; an empty or missing record changes nothing. */
	public static void load(int id)
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore( NAME, true );
			byte[] data = rs.getNextRecordID() > id ? rs.getRecord( id ) : null;
			rs.closeRecordStore();
			if( data == null || data.length == 0 )
				return;
			DataInputStream in = new DataInputStream( new ByteArrayInputStream( data ) );
			if( id == 1 )
			{
				LoginScreen.userName = in.readUTF();
				LoginScreen.password = in.readUTF();
				LoginScreen.saveCredentials = true;
			}
			if( id == 4 )
			{
				GameCore.optionA = in.readBoolean();
				GameCore.optionB = in.readBoolean();
				for( int i = 0; i < Settings.values.length; i++ )
					Settings.values[ i ] = in.readByte();
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}
}
