/*
 * Runs as the MIDlet entry point: it hands lifecycle events to ScreenManager and, on startGame,
 * creates one full-screen GameCanvas that runs on its own thread. It also keeps game state in two
 * record stores. "puz" holds a fixed binary layout of best moves, search word, move count, grid
 * size and board cells, which loadGame reads in exactly the order saveGame writes it. "puz2" holds
 * whatever byte array callers pass in. Each save deletes the store and then adds one record, so
 * the data sits in record 1, the id both loaders read; failures are printed and swallowed.
 */
package unnamed;

import platform.ScreenManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class Puzzle extends MIDlet
{
    /**
     * Set only through registerInstance, which startGame calls on its first run; Util reads it for
     * resources and for the Display.
     */
    public static Puzzle instance;
    /**
     * Created lazily by startGame, so it stays null until a game starts; pauseApp checks for that.
     */
    public static GameCanvas canvas;
    
    /**
     * Makes startGame register the instance only once, however often it is called.
     */
    private boolean initialized;
    
    public void startApp()
    {
        ScreenManager.instance.start();
    }
    public void pauseApp() 
    {
        if ( canvas != null )
        {
            GameCanvas.pause();
        }
    }
    public void destroyApp(boolean unconditional)
    {
        ScreenManager.destroy();
    }
    
    /**
     * Later calls reuse the existing canvas and its thread rather than starting a second one.
     */
    public void startGame() throws MIDletStateChangeException
    {
        if ( !initialized )
        {
            initialized = true;
            registerInstance();
        }
        
        if ( canvas == null )
        {
            canvas = new GameCanvas();
            canvas.setFullScreenMode(true);
            new Thread( canvas ).start();
        }
    }
    
    public Puzzle()
    {
        // ScreenManager gets the MIDlet reference at construction, before the platform calls
        // startApp.
        ScreenManager.midlet = this;
    }
    public void registerInstance()
    {
        instance = this;
    }
    public final void exitApp()
    {
        destroyApp( false );
        ScreenManager.destroy();
    }
    
    /**
     * Opening with createIfNecessary false throws when no save exists, so nothing is changed; a
     * read that fails partway leaves the fields assigned up to that point.
     */
    public static void loadGame()
    {
        RecordStore r = null;
        try
        {
            r = RecordStore.openRecordStore( "puz", false );
            byte[] rawData = r.getRecord(1);
            DataInputStream input = new DataInputStream(
                                                new ByteArrayInputStream(rawData) );
            
            
            GameCanvas.bestMoves = new int[3];
            
            GameCanvas.bestMoves[0] = input.readInt();
            GameCanvas.bestMoves[1] = input.readInt();
            GameCanvas.bestMoves[2] = input.readInt();
            
            GameCanvas.searchWord = input.readUTF();
            GameCanvas.moveCount = input.readInt();
            GameCanvas.gridSize = input.readInt();
            // Integer division, for example an imageSize of 240 over a gridSize of 3 gives 80; a
            // stored gridSize of 0 throws ArithmeticException, which the catch below handles.
            GameCanvas.cellSize = GameCanvas.imageSize / GameCanvas.gridSize;
            
            GameCanvas.board = GameCanvas.createBoard( GameCanvas.gridSize );
            // solvedBoard is not part of the record and comes only from createBoard.
            GameCanvas.solvedBoard = GameCanvas.createBoard( GameCanvas.gridSize );
            // Reads gridSize times gridSize ints row by row, the same order saveGame writes them.
            for ( int i = 0; i < GameCanvas.gridSize; i++ )
            for ( int j = 0; j < GameCanvas.gridSize; j++ )
            {
                GameCanvas.board[i][j] = input.readInt();
            }
            
            
            r.closeRecordStore();
        }
        catch ( Exception e )
        {
            e.printStackTrace();
            closeStore( r );
        }
    }
    public static void saveGame()
    {
        try
        {
            // Deleting first means the addRecord below gets record id 1; on the first save the
            // store is missing and the exception is only printed.
            RecordStore.deleteRecordStore( "puz" );
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
        
        RecordStore r = null;
        try
        {
            r = RecordStore.openRecordStore( "puz", true );
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            DataOutputStream datastore = new DataOutputStream(output);

            datastore.writeInt( GameCanvas.bestMoves[0] );
            datastore.writeInt( GameCanvas.bestMoves[1] );
            datastore.writeInt( GameCanvas.bestMoves[2] );
            
            // writeUTF writes a two-byte length and then the encoded text; a null searchWord
            // throws here, so no record is added.
            datastore.writeUTF(  GameCanvas.searchWord );
            datastore.writeInt( GameCanvas.moveCount );
            datastore.writeInt( GameCanvas.gridSize );
            
            // no game of this size yet: a fresh board keeps the record whole
            int[][] board = GameCanvas.board;
            if ( board == null || board.length != GameCanvas.gridSize )
            {
                board = GameCanvas.createBoard( GameCanvas.gridSize );
            }
            for ( int i = 0; i < GameCanvas.gridSize; i++ )
            for ( int j = 0; j < GameCanvas.gridSize; j++ )
            {
               datastore.writeInt( board[i][j]); 
            }
            

            // Record size is 12 + 2 + word bytes + 8 + 4·n·n; for example n = 4 with an empty word
            // gives 86 bytes.
            byte[] data = output.toByteArray();
            r.addRecord(data,0,data.length);
            r.closeRecordStore();
        }
        catch ( Exception e )
        {
            e.printStackTrace();
            closeStore( r );
        }
    }
    
    /**
     * Returns null when "puz2" does not exist or cannot be read.
     */
    public static byte[] loadSavedRecord()
    {
        RecordStore r = null;
        try
        {
            r = RecordStore.openRecordStore( "puz2", false );
            byte[] data = r.getRecord(1);
            r.closeRecordStore();
            return data;
        }
        catch ( Exception e )
        {
            e.printStackTrace();
            closeStore( r );
        }
        return null;
    }
    public static void saveRecord(byte[] data)
    {
        try
        {
            RecordStore.deleteRecordStore( "puz2" );
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
        
        // A null argument only deletes the store, so a later loadSavedRecord returns null.
        if ( data != null )
        {
            RecordStore r = null;
            try
            {
                r = RecordStore.openRecordStore( "puz2", true );
                r.addRecord(data,0,data.length);
                r.closeRecordStore();
            }
            catch ( Exception e )
            {
                e.printStackTrace();
                closeStore( r );
            }
        }
    }
    // closes a store left open by a failed read or write, so a later delete can replace it
    private static void closeStore( RecordStore r )
    {
        try
        {
            if ( r != null ) r.closeRecordStore();
        }
        catch ( Exception e )
        {
        }
    }
}
