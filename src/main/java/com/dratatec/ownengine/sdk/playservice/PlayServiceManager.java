/*
 * Wraps Google sign-in and Play Games services for native code, and Initialize builds one shared
 * manager around the activity and sign-in options. Leaderboards, achievements and the cloud-save
 * picker act at once when connected. Otherwise they set a pending flag and call tryConnect, which
 * tries a silent sign-in and falls back to the interactive sign-in screen. The activity must pass
 * its activity results to handleOnActivityResult, which finishes sign-in, runs the pending action
 * and loads the save chosen in the picker. Cloud loads and saves go through the Snapshots client
 * on background threads, and loaded text is returned to native code through onLoadCloudFinish.
 */
package com.dratatec.ownengine.sdk.playservice;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.annotation.Keep;
import android.util.Log;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.dratatec.ownengine.OwnActivity;

@Keep
public class PlayServiceManager {
    
    /**
     * Request code that handleOnActivityResult matches to recognise the result of the sign-in
     * screen.
     */
    public static final int RC_SIGN_IN = 9001;
    /**
     * Minimum whole seconds between two accepted syncCloudSave calls.
     */
    private static long TIME_LIMIT = 60;
    private static PlayServiceManager Instance = null;
    
    /**
     * Last text loaded from a cloud save. It is null until a load completes.
     */
    private String theCloudData;
    /**
     * Pending actions to run after the next successful sign-in; onSuccessSignIn acts on at most
     * one of them.
     */
    private boolean toLeaderboard, toAchievement;
    private OwnActivity activity;
    private GoogleSignInClient googleSignInClient;
    private GoogleSignInAccount googleAccount;
    /**
     * isGoogleAccountConnected guards most Play Games calls here. It is set only by a successful
     * sign-in and cleared only when sign-out completes.
     */
    private boolean disconnected, isGoogleAccountConnected;
    
    private PlayServiceManager(OwnActivity activity, GoogleSignInOptions signInOptions) {
        googleSignInClient = GoogleSignIn.getClient(activity, signInOptions);
        this.activity = activity;

        isGoogleAccountConnected = false;
        disconnected = false;
        // Starting the save timer at construction means syncCloudSave skips every request made in
        // the first TIME_LIMIT seconds after Initialize.
        lastConnectTimeSave = SystemClock.elapsedRealtime();
        lastConnectTimeLeaderboard = SystemClock.elapsedRealtime();
    }

    static public void Initialize(OwnActivity activity, GoogleSignInOptions signInOptions)
    {
        Instance = new PlayServiceManager(activity, signInOptions);
    }

    static public PlayServiceManager getInstance()
    {
        return Instance;
    }

    private boolean isSignedIn() {
        // Only checks for a cached account from an earlier sign-in. It does not change
        // isGoogleAccountConnected.
        return GoogleSignIn.getLastSignedInAccount(activity) != null;
    }

    private void normalSignIn()
    {
        Intent signInIntent = googleSignInClient.getSignInIntent();
        // The result comes back asynchronously through the activity, so it reaches onSuccessSignIn
        // only through handleOnActivityResult with RC_SIGN_IN.
        activity.startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    private void onSuccessSignIn(GoogleSignInAccount result)
    {
        isGoogleAccountConnected = true;
        googleAccount = result;
        disconnected = false;

        // The flags are checked in a fixed order: leaderboard first, then achievements, then the
        // cloud-save picker. Only the flag acted on is cleared, so a lower one can stay set for a
        // later sign-in.
        if (toLeaderboard)
        {
            toLeaderboard = false;
            openLeaderboard();
        }
        else if (toAchievement)
        {
            toAchievement = false;
            openAchievement();
        }
        else if (toCloudSave)
        {
            toCloudSave = false;
            openLoadCloudData();
        }
    }
    
    private void showMessageError(String msg)
    {
        // Null or empty messages get the generic text, including the "" passed when no sign-in
        // result could be read.
        if (msg == null || msg.isEmpty())
            msg = "There was an issue with sign in. Please try again later.";
        
        new AlertDialog.Builder(activity).setMessage(msg)
                .setNeutralButton(android.R.string.ok, null).show();
    }

    public void disconnect()
    {
        googleSignInClient.signOut().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                // The flags change only when sign-out finishes. Until then the manager still
                // reports itself connected, and googleAccount keeps the old account after that
                // too.
                isGoogleAccountConnected = false;
                disconnected = true;
            }
        });
    }

    public String getName()
    {
        // Returns the account's ID, not a display name, or an empty string when not connected.
        if (isGoogleAccountConnected())
            return googleAccount.getId();
        else
            return "";
    }

    public SnapshotsClient getSnapshotClient()
    {
        // Uses googleAccount without checking the connection, so it depends on a prior successful
        // sign-in.
        return Games.getSnapshotsClient(activity, googleAccount);
    }

    public String getTheCloudData(){
        return theCloudData;
    }
    
    public void handleOnActivityResult(int request, int result, Intent data)
    {
        if (request == RC_SIGN_IN)
        {
            GoogleSignInResult signInResult = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            // A successful result hands the account to onSuccessSignIn. A failed one shows its
            // status message, which becomes the default text when empty.
            if ( signInResult != null && signInResult.isSuccess()) {
                onSuccessSignIn(signInResult.getSignInAccount());
            }
            else if (signInResult != null)
            {
                showMessageError(signInResult.getStatus().getStatusMessage());
            }
            else
            {
                showMessageError("");
            }
        }
        else if (request == 9009)
        {
            // 9009 is the request code openLoadCloudData uses for the snapshot picker. When data
            // is null or carries no snapshot metadata, nothing is loaded.
            if (data != null) {
                if (data.hasExtra(SnapshotsClient.EXTRA_SNAPSHOT_METADATA)) {
                    // Load a snapshot.
                    SnapshotMetadata snapshotMetadata = data.getParcelableExtra(SnapshotsClient.EXTRA_SNAPSHOT_METADATA);
                    loadCloudSave(snapshotMetadata.getUniqueName());
                }
            }
        }
    }

    public boolean isGoogleAccountConnected(){
        return isGoogleAccountConnected;
    }



    public void loadCloudSave(final String saveName) {

        Log.d("CLOUD", "TRY LOAD " + isGoogleAccountConnected);
        // Returns without loading when not connected, so onLoadCloudFinish is never called for
        // that request.
        if (!isGoogleAccountConnected)
            return;
        
        Log.d("CLOUD", "TRY LOAD");
        
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d("CLOUD", "THREAD START");
                // Passing true to open creates the snapshot if it does not exist. The thread only
                // registers listeners, so it ends before any result arrives.
                Task<SnapshotsClient.DataOrConflict<Snapshot>> openTask =
                        Games.getSnapshotsClient(activity, googleAccount).open(saveName, true, 3);
                
                openTask.addOnSuccessListener(new OnSuccessListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                    @Override
                    public void onSuccess(SnapshotsClient.DataOrConflict<Snapshot> result) {
                        Log.d("CLOUD", "SUCCESS AJAH");
                    }
                });
                
                
                openTask.continueWith(new Continuation<SnapshotsClient.DataOrConflict<Snapshot>, byte[]>() {
                    @Override
                    public byte[] then(Task<SnapshotsClient.DataOrConflict<Snapshot>> task) throws Exception {
                        Log.d("CLOUD", "SUCCESS CONTINUE");
                        Snapshot snapshot = null;
                        // getResult throws if opening failed. That fails this continuation, and
                        // the completion handler below catches the error.
                        if (task.getResult().isConflict())
                        {
                            Log.d("CLOUD", "SUCCESS CONFLICT");
                            snapshot = task.getResult().getConflict().getSnapshot();
                        }
                        else
                        {
                            Log.d("CLOUD", "SUCCESS NOT CONFLICT");
                            snapshot = task.getResult().getData();
                        }
                        try {
                            Log.d("CLOUD", "SUCCESS READ FULLY");
                            // Returns the raw bytes; a read error returns null instead.
                            return snapshot.getSnapshotContents().readFully();
                        }
                        catch (Exception  e){
                            e.printStackTrace();
                            return null;
                        }
                        finally {
                            // The snapshot is closed without committing whether or not the read
                            // worked, because a load changes nothing.
                            Games.getSnapshotsClient(activity, googleAccount).discardAndClose(snapshot);
                        }
                    }
                }).addOnCompleteListener(new OnCompleteListener<byte[]>() {
                    @Override
                    public void onComplete(Task<byte[]> task) {
                        try {
                            Log.d("CLOUD", "SUCCESS COMPLETE");
                            // Bytes are decoded as UTF-8. If the chain failed or produced null,
                            // the exception is caught here, onLoadCloudFinish is skipped and
                            // theCloudData keeps its old value.
                            theCloudData = new String(task.getResult(), "UTF-8");
                            onLoadCloudFinish(theCloudData);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                });
                
                Log.d("CLOUD", "THREAD END");
            }
        });
        thread.start();
    }

    /**
     * Implemented in native code; it receives the loaded save text.
     */
    public native void onLoadCloudFinish(String str);

    public void openAchievement()
    {
        if (isGoogleAccountConnected)
        {
            Games.getAchievementsClient(activity, googleAccount).getAchievementsIntent()
                    .addOnSuccessListener(new OnSuccessListener<Intent>() {
                        @Override
                        public void onSuccess(Intent intent) {
                            activity.startActivityForResult(intent, 8999);
                        }
                    });
        }
        else
        {
            // Clears the leaderboard flag so that sign-in opens achievements instead. toCloudSave
            // is left as it is, but onSuccessSignIn checks it after toAchievement.
            toAchievement = true;
            toLeaderboard = false;
            tryConnect();
        }
    }
    
    public void openLeaderboard()
    {
        if (isGoogleAccountConnected)
        {
            Games.getLeaderboardsClient(activity, googleAccount).getAllLeaderboardsIntent()
                    .addOnSuccessListener(new OnSuccessListener<Intent>() {
                        @Override
                        public void onSuccess(Intent intent) {
                            // Opened with request code 8999, which handleOnActivityResult does not
                            // match, so nothing runs when this screen closes.
                            activity.startActivityForResult(intent, 8999);
                        }
                    });
        }
        else
        {
            toLeaderboard = true;
            toAchievement = false;
            tryConnect();
        }
    }

    private boolean toCloudSave;
    public void openLoadCloudData()
    {
        if (isGoogleAccountConnected)
        {
            // The picker is titled "Save Data", shows neither an add nor a delete option, and
            // lists at most one snapshot.
            Task<Intent> intentTask = Games.getSnapshotsClient(activity, googleAccount).getSelectSnapshotIntent("Save Data",
                            false, false, 1);
            intentTask.addOnSuccessListener(new OnSuccessListener<Intent>(){
                @Override
                public void onSuccess(Intent intent) {
                        // The chosen snapshot comes back through handleOnActivityResult with
                        // request code 9009.
                        activity.startActivityForResult(intent, 9009);
                }
            });
        }
        else
        {
            toCloudSave = true;
            toLeaderboard = false;
            toAchievement = false;
            tryConnect();
        }
    }
    
    public void submitScoreToLeaderboard(String leaderboard, long score)
    {
        // Scores are dropped without being queued when not connected. The open methods start
        // sign-in in that case, but this one does not.
        if (isGoogleAccountConnected)
        {
            Games.getLeaderboardsClient(activity,googleAccount).submitScore(leaderboard, score);
        }
    }

    private long lastConnectTimeSave, lastConnectTimeLeaderboard;
    public void syncCloudSave(final String namaFile,final String dataSave,final String desc){
        if (!isGoogleAccountConnected)
            return;

        // Elapsed time is cut to whole seconds. A call 59,999 ms after the last accepted one gives
        // 59, which is below TIME_LIMIT of 60, so that save is skipped and its data is not kept
        // for later.
        if (((SystemClock.elapsedRealtime() - lastConnectTimeSave) / 1000) < TIME_LIMIT)
            return;
        
        // The timer restarts as soon as a save is accepted, before the open or write. A write that
        // then fails still blocks saves for the next TIME_LIMIT seconds.
        lastConnectTimeSave = SystemClock.elapsedRealtime();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Checked again because the connection can drop between the call and the thread
                // starting.
                if (isGoogleAccountConnected)
                {
                    final SnapshotsClient snapshotsClient = Games.getSnapshotsClient(activity,googleAccount);
                    snapshotsClient.open(namaFile, true).addOnCompleteListener(new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                        @Override
                        public void onComplete(Task<SnapshotsClient.DataOrConflict<Snapshot>> task) {
                            // A failed open (no network, expired session) leaves nothing to write.
                            if (!task.isSuccessful()) {
                                Log.d("CLOUD", "SAVE FAILED " + task.getException());
                                return;
                            }
                            // Both branches write the same way. On a conflict, the conflict's
                            // snapshot receives the new data.
                            if (task.getResult().isConflict()) {
                                Snapshot snapshot = task.getResult().getConflict().getSnapshot();
                                // Replaces the snapshot contents entirely with the bytes of
                                // dataSave.
                                snapshot.getSnapshotContents().writeBytes(dataSave.getBytes());
                                SnapshotMetadataChange.Builder metadata = new SnapshotMetadataChange.Builder();
                                metadata.setDescription(desc);
                                SnapshotMetadataChange metadataChange = metadata.build();
                                // Commits the contents along with the new description and releases
                                // the snapshot.
                                snapshotsClient.commitAndClose(snapshot,metadataChange);
                            }
                            else
                            {
                                Snapshot snapshot = task.getResult().getData();
                                snapshot.getSnapshotContents().writeBytes(dataSave.getBytes());
                                SnapshotMetadataChange.Builder metadata = new SnapshotMetadataChange.Builder();
                                metadata.setDescription(desc);
                                SnapshotMetadataChange metadataChange = metadata.build();
                                snapshotsClient.commitAndClose(snapshot,metadataChange);
                            }
                        }
                    });
                }
            }
        });
        thread.start();
    }
    
    public void tryConnect()
    {
        // A cached account allows a silent attempt first. If that fails, or there is no cached
        // account, the interactive sign-in screen is shown.
        if (isSignedIn())
        {
            googleSignInClient.silentSignIn().addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
                @Override
                public void onComplete(Task<GoogleSignInAccount> task) {
                    if (task.isSuccessful()) {
                        onSuccessSignIn(task.getResult());
                    } else {
                        normalSignIn();
                    }
                }
            });
        }
        else
        {
            normalSignIn();
        }
    }
    
    public void unlockAchievement(String achv)
    {
        // Unlocks requested while not connected are dropped and do not start a sign-in.
        if (isGoogleAccountConnected) {
            Games.getAchievementsClient(activity, googleAccount).unlock(achv);
        }
    }
}
