/*
 * Runs online matchmaking and play over Firebase Realtime Database: a player either creates a room
 * under "rooms" and waits for someone to fill its player2, or picks a listed room and writes
 * itself as player2. changeState is the hub: each write made through setValue leads to a success
 * or an error state, and changeState runs the step tied to that state before refreshing the UI.
 * Once player2 appears, the creator pushes a GameOnline under "games" and writes its key into the
 * room's "game" field. The joiner reads that key, checks that it is the game's player2, and from
 * then on both sides exchange moves through the game's move1 and move2 fields. forgetOldCalls
 * raises minimumDate so that callbacks from requests started earlier return without acting.
 */
package com.torrarix.kahalagame.online;

import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.torrarix.kahalagame.ActivityOnline;
import com.torrarix.kahalagame.App;
import com.torrarix.kahalagame.GameSettings;
import com.torrarix.utils.Util;

import java.util.ArrayList;

public class Firebase
{
    /**
     * Move index that sendIndex treats as abandon: a successful write then leads to GAME_ABANDON
     * instead of GAME_RUNNING.
     */
    public static final int INDEX_ABANDON = 0;
    /**
     * Open rooms with their database references, filled by watchRooms; null before the first fill
     * and after stopWatchingRooms, and selectRoom indexes into it.
     */
    ArrayList<Pair<DatabaseReference, Room>> roomList;

    private final ActivityOnline                     activity;
    private final DatabaseReference                  rooms, games;
    /**
     * roomSelectedRef is the room this player joins, roomCreatedRef the room it created and
     * gameRef the shared game node; each is set to null once its node is deleted or handed over.
     */
    private       DatabaseReference                  roomSelectedRef, roomCreatedRef, gameRef;
    private       ChildEventListener                 listenerChild;
    /**
     * Listeners are kept so they can be detached from the same child paths later.
     */
    private       ValueEventListener                 listenerGameId, listenerPlayer2, listenerMove1, listenerMove2;
    /**
     * Last state passed to changeState; createGame reads it to ignore a second player2 event while
     * a game is already being created or sent.
     */
    private       int                                state;
    /**
     * roomCreationTime is the created room's date, used for waitingDuration; minimumDate is the
     * cutoff, and callbacks whose request began before it are dropped.
     */
    private       long                               roomCreationTime, minimumDate;
    private       boolean                            isPlayer1;
    /**
     * Grows by 100 on each sendIndex call, so that every written move value differs from the
     * previous one.
     */
    private       int                                counter;
    private       GameOnline                         gameCreated;

    /**
     * States sit in groups: room creation from 10, joining a room from 20, game creation from 30
     * and the running game from 34, with each error code next to the step it belongs to.
     */
    private static final int INITIAL           = 0;                               // general
    static final int CREATING_ROOM             = 10;                              // new room
    static final int ERROR_CREATING_ROOM       = CREATING_ROOM + 1;
    static final int ACTIVATING_ROOM           = CREATING_ROOM + 2;
    static final int ERROR_ACTIVATING_ROOM     = CREATING_ROOM + 3;
    static final int ROOM_WAITING_FOR_CONNECTION = CREATING_ROOM + 4;
    static final int PRE_CHECKING_ROOM         = CREATING_ROOM + 10;              // connect to room
    static final int CHECKING_ROOM             = CREATING_ROOM + 11;
    static final int ROOM_NOT_READY            = CREATING_ROOM + 12;
    static final int ROOM_READY                = CREATING_ROOM + 13;
    static final int ERROR_CONNECTING_TO_ROOM  = CREATING_ROOM + 14;
    static final int CONNECTED_TO_ROOM         = CREATING_ROOM + 15;
    static final int CREATING_GAME             = CREATING_ROOM + 20;              // create game
    static final int ERROR_CREATING_GAME       = CREATING_ROOM + 21;
    static final int SENDING_GAME              = CREATING_ROOM + 22;
    static final int ERROR_SENDING_GAME        = CREATING_ROOM + 23;
    static final int GAME_RUNNING              = CREATING_ROOM + 24;              // run game
    static final int ERROR_SENDING_INDEX       = CREATING_ROOM + 25;
    private static final int GAME_ABANDON      = CREATING_ROOM + 26;

    public Firebase(ActivityOnline activity)
    {
        this.activity = activity;
        FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
        rooms = firebaseDatabase.getReference("rooms");
        games = firebaseDatabase.getReference("games");
        minimumDate = 0;
    }

    /**
     * Gives a state's name for log messages; an unknown code yields an empty string.
     */
    private CharSequence stateString(int state)
    {
        String status = "";
        switch (state)
        {
            case INITIAL                   : status = "INITIAL"                  ; break;
            case CREATING_ROOM             : status = "CREATING_ROOM"            ; break;
            case ERROR_CREATING_ROOM       : status = "ERROR_CREATING_ROOM"      ; break;
            case ACTIVATING_ROOM           : status = "ACTIVATING_ROOM"          ; break;
            case ERROR_ACTIVATING_ROOM     : status = "ERROR_ACTIVATING_ROOM"    ; break;
            case ROOM_WAITING_FOR_CONNECTION : status = "ROOM_WAITING_FOR_CONNECTION";break;
            case PRE_CHECKING_ROOM         : status = "PRE_CHECKING_ROOM"        ; break;
            case CHECKING_ROOM             : status = "CHECKING_ROOM"    ; break;
            case ROOM_NOT_READY            : status = "ROOM_NOT_READY"; break;
            case ROOM_READY            : status = "ROOM_READY"; break;
            case ERROR_CONNECTING_TO_ROOM  : status = "ERROR_CONNECTING_TO_ROOM" ; break;
            case CONNECTED_TO_ROOM         : status = "CONNECTED_TO_ROOM"        ; break;
            case CREATING_GAME             : status = "CREATING_GAME"            ; break;
            case ERROR_CREATING_GAME       : status = "ERROR_CREATING_GAME"        ; break;
            case SENDING_GAME              : status = "SENDING_GAME";break;
            case ERROR_SENDING_GAME        : status = "ERROR_SENDING_GAME"        ; break;
            case GAME_RUNNING              : status = "GAME_RUNNING"        ; break;
            case ERROR_SENDING_INDEX        : status = "ERROR_SENDING_INDEX"        ; break;
            case GAME_ABANDON              : status = "GAME_ABANDON"        ; break;
        }
        return status;
    }

    /**
     * Stores the state first, then runs the step that the state starts, then updates the UI.
     * States without a case, such as INITIAL, ROOM_NOT_READY, CREATING_GAME, GAME_ABANDON and all
     * errors, only update the UI. Because setValue callbacks call this method again, the steps
     * chain: CREATING_ROOM writes access, success gives ACTIVATING_ROOM, which writes the room,
     * and success there gives ROOM_WAITING_FOR_CONNECTION, which listens for player2.
     */
    void changeState(int state)
    {
        this.state = state;

        switch (state)
        {
            case CREATING_ROOM         : createNewRoom                   ();         break;
            case ACTIVATING_ROOM       : activateRoom                    ();         break;
            case ROOM_WAITING_FOR_CONNECTION : waitingForOpponent();         break;
            case PRE_CHECKING_ROOM     : preCheckRoom                    ();         break;
            case CHECKING_ROOM         : checkRoom                       (roomSelectedRef); break;
            case ROOM_READY        : connectToRoom                   ();         break;
            case CONNECTED_TO_ROOM     : waitingForGame                  (); break;
            case SENDING_GAME          : sendGame                        ();         break;
            case GAME_RUNNING          : stopWatchingRooms();       break;
        }
        updateOnlineUI(state);
    }

    /**
     * Callbacks that compare their refDate with minimumDate return early when their request
     * started before now, so replies to abandoned requests cannot move the state. The state is
     * then reset to INITIAL.
     */
    public void forgetOldCalls()
    {
        minimumDate = System.currentTimeMillis();
        changeState(INITIAL);
    }

    /**
     * Writes value at ref, and on completion moves to successState or errorState. The request time
     * is captured so that a reply arriving after forgetOldCalls is ignored; a failure is logged
     * even when it is stale.
     */
    private void setValue(final DatabaseReference ref,
                          final Object value,
                          final int successState,
                          final int errorState)
    {
        final long    refDate = System.currentTimeMillis();
        final String refKey   = ref.getKey();
        Task<Void> task = ref.setValue(value);
        task.addOnSuccessListener(result -> {
            if (refDate < minimumDate) { return; }
            changeState(successState);
        });

        task.addOnFailureListener(e -> {
            Util.log(Log.ERROR,
                     this,
                     "FAILURE setValue("+refKey+", "+value.toString()+") in "
                             +(System.currentTimeMillis()-refDate)+" ms : "+e.getMessage());
            if (refDate < minimumDate) { return; }
            changeState(errorState);
        });
    }

    /**
     * Does nothing while a child listener exists. Otherwise it clears old calls, refreshes the
     * room UI with roomList null, reads all rooms once and only then starts the live listener.
     */
    public void startWatchingRooms()
    {
        if (listenerChild != null) { return; }
        forgetOldCalls();
        final long refDate = System.currentTimeMillis();
        roomList = null;
        updateRoomOnlineUI();
        rooms.addListenerForSingleValueEvent(new ValueEventListener()
        {
            @Override  public void onDataChange(@NonNull DataSnapshot dataSnapshot)
            {
                if (refDate < minimumDate)
                {
                    return;
                }

                // obsolete rooms are purged; an empty list is shown only when no room is open
                boolean available = true;
                // available ends false if any room that is not obsolete still lacks player2;
                // roomList then stays null until onChildAdded fills it.
                for (DataSnapshot child : dataSnapshot.getChildren())
                {
                    Room room = child.getValue(Room.class);
                    if (room != null)
                    {
                        // Removal is requested without waiting for it, and continue keeps the
                        // obsolete room from affecting available.
                        if (room.obsolete())
                        { child.getRef().removeValue(); continue; }
                        if (room.player2 == null) { available = false; }
                    }
                }

                if (available)
                {
                    roomList = new ArrayList<>();
                    updateRoomOnlineUI();
                }
                // Reached only when the read was not made stale by forgetOldCalls, so a stale read
                // never starts the live listener.
                watchRooms();
            }

            // On a cancelled read this only logs, and watchRooms is never called, so no live list
            // is set up.
            @Override public void onCancelled(@NonNull DatabaseError databaseError)
            {
                Util.log(Log.ERROR, Firebase.this, databaseError.getMessage());
            }
        });
    }

    /**
     * Attaches at most one child listener on rooms. onChildAdded also fires for each room already
     * present when the listener is attached, so existing rooms enter roomList here.
     */
    void watchRooms()
    {
        if (listenerChild != null) { return; }
        listenerChild = rooms.addChildEventListener(new ChildEventListener()
        {
            @Override  public void onChildAdded(@NonNull DataSnapshot dataSnapshot, String previousChildId)
            {
                Room room = dataSnapshot.getValue(Room.class);
                // Only rooms without player2 are listed. onChildChanged does nothing, so a listed
                // room stays in the list until its node is deleted.
                if (    room != null
                     && room.player2 == null
                     && activity != null)
                {
                    if (roomList == null) { roomList = new ArrayList<>(); }
                    roomList.add(new Pair<>(dataSnapshot.getRef(), room));
                    activity.onlineUI.gameIndex = 10000;

                    updateRoomOnlineUI();
                }
            }

            @Override public void onChildChanged(@NonNull DataSnapshot dataSnapshot, String previousChildId)
            {
            }

            // Drops the first entry whose key matches the deleted node. break stops the loop right
            // after the removal, so the shifted indices are not visited.
            @Override public void onChildRemoved(@NonNull DataSnapshot dataSnapshot)
            {
                if (activity == null) { return; }
                //noinspection ForLoopReplaceableByForEach
                for (int i = 0; i < roomList.size(); i++)
                {
                    String snapshotKey = roomList.get(i).first.getKey();
                    if (snapshotKey != null && snapshotKey.equals(dataSnapshot.getKey()))
                    {
                        roomList.remove(i);
                        updateRoomOnlineUI();
                        break;
                    }
                }
            }

            @Override public void onChildMoved(@NonNull DataSnapshot dataSnapshot, String previousChildId)
            {
            }

            @Override public void onCancelled(@NonNull DatabaseError databaseError)
            {
                Util.log(Log.ERROR, Firebase.this, databaseError.getMessage());
            }
        });
    }

    /**
     * Acts only when a listener exists. Dropping roomList means a later selectRoom goes to
     * ROOM_NOT_READY until rooms are watched again.
     */
    public void stopWatchingRooms()
    {
        if (listenerChild == null) { return; }
        rooms.removeEventListener(listenerChild);
        listenerChild = null;
        roomList = null;
    }

    /***********************
     * connect to room
     **********************/

    void selectRoom(int selectedIndex)
    {
        // A missing list or an index out of range goes straight to ROOM_NOT_READY; with 3 rooms,
        // index 2 picks the third room and index 3 fails.
        if (roomList != null && selectedIndex >= 0 && selectedIndex < roomList.size())
        {
            roomSelectedRef = roomList.get(selectedIndex).first;
            changeState(PRE_CHECKING_ROOM);
        }
        else { changeState(ROOM_NOT_READY); }
    }

    private void preCheckRoom()
    {
        // Writes "yes2" at games/access as the first round trip of joining; success leads to
        // CHECKING_ROOM, failure to ERROR_CONNECTING_TO_ROOM.
        setValue(games.child("access"), "yes2", CHECKING_ROOM, ERROR_CONNECTING_TO_ROOM);
    }

    /**
     * Reads the room once. It is ready only if it still exists, can be parsed and has no player2;
     * any other outcome, including a cancelled read that is not stale, gives ROOM_NOT_READY.
     */
    private void checkRoom(DatabaseReference room)
    {
        final long refDate = System.currentTimeMillis();
        final String refKey = room.getKey();
        room.addListenerForSingleValueEvent(new ValueEventListener()
        {
            @Override public void onDataChange(@NonNull DataSnapshot dataSnapshot)
            {
                if (refDate < minimumDate) { return; }
                if (!dataSnapshot.exists())
                { changeState(ROOM_NOT_READY); return; }
                Room roomValue = dataSnapshot.getValue(Room.class);
                if (roomValue == null) { changeState(ROOM_NOT_READY); }
                else if (roomValue.player2 != null) { changeState(ROOM_NOT_READY); }
                else { changeState(ROOM_READY); }
            }

            @Override  public void onCancelled(DatabaseError databaseError)
            {
                Util.log(Log.ERROR, Firebase.this, databaseError.getMessage());
                if (refDate >= minimumDate) { changeState(ROOM_NOT_READY); }
            }
        });
    }

    /**
     * forgetOldCalls runs first, so callbacks from the checking steps and from a room this player
     * created are ignored. The player's own created room, if any, is then deleted together with
     * its player2 listener before the player writes itself as player2 of the selected room.
     */
    private void connectToRoom()
    {
        if (roomSelectedRef == null) { return; }

        forgetOldCalls();

        deleteCreatedRoom();

        GameSettings s = activity.playerSettings;
        Player player = new Player(s.name, s.elo, s.dateId, App.getVersionCode(activity));
        setValue(roomSelectedRef.child("player2"),
                 player, CONNECTED_TO_ROOM, ERROR_CONNECTING_TO_ROOM);
    }

    /**
     * Keeps listening on the room's game field. A null value means no game key yet and is skipped.
     * Once the creator writes the key, the game is read and the room node is deleted, which also
     * detaches this listener.
     */
    private void waitingForGame()
    {
        final long refDate = System.currentTimeMillis();
        listenerGameId = roomSelectedRef.child("game").addValueEventListener(new ValueEventListener()
        {
            @Override public void onDataChange(@NonNull DataSnapshot dataSnapshot)
            {
                if (refDate < minimumDate) { return; }
                String game = dataSnapshot.getValue(String.class);
                if (game != null)
                {
                    readGame(game);
                    deleteSelectedRoom();
                }
            }

            @Override  public void onCancelled(DatabaseError databaseError)
            {
                Util.log(Log.ERROR, Firebase.this, databaseError.getMessage());
            }
        });
    }

    /**************************
     * create room
     *************************/

    private void createNewRoom()
    {
        setValue(games.child("access"), "yes", ACTIVATING_ROOM, ERROR_CREATING_ROOM);
    }

    /**
     * push() creates a new unique child under rooms. roomCreationTime comes from the Room's own
     * date so that waitingDuration is measured from it; it is set after the write starts, because
     * the write completes asynchronously.
     */
    private void activateRoom()
    {
        GameSettings s = activity.playerSettings;
        Room room = new Room(new Player(s.name, s.elo, s.dateId, App.getVersionCode(activity)),
                             s.crit);
        roomCreatedRef = rooms.push();
        setValue(roomCreatedRef, room, ROOM_WAITING_FOR_CONNECTION, ERROR_ACTIVATING_ROOM);
        roomCreationTime = room.date;
    }

    /**
     * The listener first fires with null while player2 is empty, and that is skipped. A non-null
     * player2 stores the time since room creation in ms and starts the game.
     */
    private void waitingForOpponent()
    {
        final long refDate = System.currentTimeMillis();
        listenerPlayer2 = roomCreatedRef.child("player2").addValueEventListener(new ValueEventListener()
        {
            @Override public void onDataChange(@NonNull DataSnapshot dataSnapshot)
            {
                if (refDate < minimumDate) { return; }
                Player player2 = dataSnapshot.getValue(Player.class);
                if (player2 == null) { return; }
                activity.playerSettings.waitingDuration = (int)(System.currentTimeMillis() - roomCreationTime);
                createGame(player2);
            }

            @Override public void onCancelled(DatabaseError databaseError)
            {
                Util.log(Log.ERROR, Firebase.this, databaseError.getMessage());
            }
        });
    }

    /****************************
     * send game
     ***************************/

    private void createGame(Player player2)
    {
        // roomCreatedRef is null after deleteCreatedRoom or sendGame, so a late player2 event is
        // ignored.
        if (roomCreatedRef == null)
        {
            Util.log(Log.INFO,
                     this,
                     "Connection while room is already cancelled --> IGNORED");
            return;
        }

        // A second player2 event arriving while the first is still becoming a game is dropped
        // here.
        if (state == CREATING_GAME || state == SENDING_GAME)
        {
            Util.log(Log.INFO,
                     this,
                     "Connection while state = "+stateString(state)+" --> IGNORED");
            return;
        }

        // The player2 listener is detached before the game is built, so later writes to player2
        // cannot start another game.
        if (listenerPlayer2 != null)
        {
            roomCreatedRef.child("player2").removeEventListener(listenerPlayer2);
            listenerPlayer2 = null;
        }

        GameSettings s = activity.playerSettings;
        gameCreated = new GameOnline(new Player(s.name, s.elo, s.dateId, App.getVersionCode(activity)),
                               s,
                               player2);

        // gameRef is set before the write, because success leads to SENDING_GAME, where sendGame
        // reads gameRef's key.
        gameRef = games.push();
        changeState(CREATING_GAME);
        setValue(gameRef, gameCreated, SENDING_GAME, ERROR_CREATING_GAME);
    }

    /**
     * Publishes the game key in the room, which fires the joiner's waitingForGame. roomCreatedRef
     * is cleared right away, so deleteCreatedRoom no longer removes the room; the joiner deletes
     * it after reading the game. The creator starts as player 1 without waiting for this write to
     * finish.
     */
    private void sendGame()
    {
        String gameId = gameRef.getKey();
        setValue(roomCreatedRef.child("game"), gameId, GAME_RUNNING, ERROR_SENDING_GAME);
        roomCreatedRef = null;
        gameStart(true, gameCreated);
    }

    /**
     * Reads the game once and starts it only if the game's player2 id equals this player's dateId.
     * Otherwise another joiner took the game and this player goes to ROOM_NOT_READY; a game that
     * cannot be parsed is ignored.
     */
    private void readGame(String game)
    {
        gameRef = games.child(game);
        gameRef.addListenerForSingleValueEvent(new ValueEventListener()
        {
            @Override public void onDataChange(@NonNull DataSnapshot dataSnapshot)
            {
                GameOnline game = dataSnapshot.getValue(GameOnline.class);
                if (game == null) { return; }

                if (game.player2.id == activity.playerSettings.dateId)
                {
                    changeState(GAME_RUNNING);
                    gameStart(false, game);
                }
                else
                {
                    Util.log(Log.INFO,
                             Firebase.this,
                             "Game already taken by '"+game.player2.name+"'");
                    changeState(ROOM_NOT_READY);
                }
            }

            @Override public void onCancelled(DatabaseError databaseError)
            {
                Util.log(Log.ERROR, Firebase.this, "Firebase issue: "+databaseError.getMessage());
            }
        });
    }

    /******************
     * run game
     *****************/

    private void gameStart(boolean isPlayer1, GameOnline game)
    {
        // Tells the activity to start, then listens only to the opponent's move field, so this
        // player's own writes never come back as received moves.
        this.isPlayer1 = isPlayer1;
        activity.roomGameStart(isPlayer1, game);

        ValueEventListener valueListener = new ValueEventListener()
        {
            @Override public void onDataChange(@NonNull DataSnapshot dataSnapshot)
            {
                Integer index = dataSnapshot.getValue(Integer.class);
                // move1 and move2 are stored as 0 when the game is created, so 0 means no move
                // yet; otherwise the last two digits are the index, and 305 gives 5.
                if (index != null && index != 0)
                {
                    activity.onMoveReceived(index % 100);
                }
            }

            @Override public void onCancelled(@NonNull DatabaseError databaseError)
            {
                Util.log(Log.ERROR, Firebase.this, databaseError.getMessage());
            }
        };

        if (isPlayer1)
        {
            listenerMove2 = gameRef.child("move2").addValueEventListener(valueListener);
        }
        else
        {
            listenerMove1 = gameRef.child("move1").addValueEventListener(valueListener);
        }
    }

    public void sendIndex(int index)
    {
        // Sending INDEX_ABANDON makes a successful write lead to GAME_ABANDON; any other index
        // leads to GAME_RUNNING.
        int indexNext = index == INDEX_ABANDON ? GAME_ABANDON : GAME_RUNNING;
        // the counter makes every sent value differ, the index itself is value % 100
        counter += 100;
        // Player 1 writes move1 and player 2 writes move2, the fields the opponent's gameStart
        // listener reads. On a third call with index 4 the value written is 304, which the
        // opponent reads as 304 % 100 = 4; indexes must therefore stay below 100.
        if (isPlayer1)
        {
            setValue(gameRef.child("move1"),
                     index + counter,
                     indexNext, ERROR_SENDING_INDEX);
        }
        else
        {
            setValue(gameRef.child("move2"),
                     index + counter,
                     indexNext, ERROR_SENDING_INDEX);
        }
    }

    /****************************
     * misc
     **************************/
    public void deleteRooms()
    {
        // forgetOldCalls comes first so that in-flight callbacks are ignored; then the room
        // listener is dropped and both room nodes this player holds are removed. The game node is
        // kept, and deleteGame removes it.
        forgetOldCalls();
        stopWatchingRooms();
        deleteCreatedRoom();
        deleteSelectedRoom();
    }

    public void onStop() { deleteRooms(); }

    /**
     * Detaches the game-key listener, then removes the joined room node. Once the reference is
     * null, further calls do nothing.
     */
    private void deleteSelectedRoom()
    {
        if (roomSelectedRef == null) { return; }

        if (listenerGameId != null)
        {
            roomSelectedRef.child("game").removeEventListener(listenerGameId);
            listenerGameId = null;
        }
        roomSelectedRef.removeValue();
        roomSelectedRef = null;
    }

    /**
     * Detaches the player2 listener, then removes the room this player created. Once the reference
     * is null, further calls do nothing.
     */
    private void deleteCreatedRoom()
    {
        if (roomCreatedRef == null) { return; }

        if (listenerPlayer2 != null)
        {
            roomCreatedRef.child("player2").removeEventListener(listenerPlayer2);
            listenerPlayer2 = null;
        }
        roomCreatedRef.removeValue();
        roomCreatedRef = null;
    }

    /**
     * Detaches whichever move listener this side holds and removes the whole game node, both move
     * fields included.
     */
    public void deleteGame()
    {
        if (gameRef == null) { return; }

        if (listenerMove1 != null)
        {
            gameRef.child("move1").removeEventListener(listenerMove1);
            listenerMove1 = null;
        }
        if (listenerMove2 != null)
        {
            gameRef.child("move2").removeEventListener(listenerMove2);
            listenerMove2 = null;
        }

        gameRef.removeValue();
        gameRef = null;
    }

    /*********************
     * UI update
     ********************/

    private void updateOnlineUI(int state)
    {
        // Nothing is shown while the activity has no onlineUI.
        if (activity.onlineUI == null) { return; }
        activity.onlineUI.updateGameInfo(state);
    }

    private void updateRoomOnlineUI()
    {
        if (activity.onlineUI == null) { return; }
        // Room list refreshes are held back while a selected room is being pre-checked or checked.
        if (state == PRE_CHECKING_ROOM) { return; }
        if (state == CHECKING_ROOM) { return; }
        activity.onlineUI.updateRoomInfo();
    }
}
