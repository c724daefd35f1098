/*
 * Lets the user type a message, encrypt or decrypt it with the host's crypto engine, and then save
 * it to a chat, paste from the clipboard, clear it, or add it to an outbox. A button press drives
 * CryptoTask through start, showProgress and runInBackground. These swap the text box for an
 * animation view, run the engine on a single worker thread, and post the result back to the main
 * thread. currentText is shared by the worker, the text watcher, the save buttons and the outbox
 * action. encryptCount tracks net encryptions and picks the input background. The host must
 * implement CryptoStorage and supplies the engine, charset, flag and outbox.
 */
package com.vallevio.athanasios.CryptoChat;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.vallevio.athanasios.CryptoChat.CustomViews.CustomView2;
import com.vallevio.athanasios.CryptoChat.dialog.AlertMessageDialog;
import com.vallevio.athanasios.CryptoChat.dialog.ErrorDialog;

import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class EncryptFragment extends Fragment implements View.OnClickListener, Cancellable{

    /**
     * A single instance is reused for every encrypt or decrypt press, and each press resets its
     * fields through start.
     */
    private CryptoTask cryptoTask;
    private ImageView flagImage;
    private CryptoStorage host;
    private boolean emailFlagOne;
    private boolean emailFlagTwo;
    private String alreadyInOutboxMessage;
    /**
     * The charset name that updateByteCount uses to measure the text. It is refreshed from the
     * host on attach, on resume and on restore.
     */
    private String charset;
    /**
     * Latest text. The text watcher sets it on each edit, the worker sets it to the crypto result,
     * and start clears it. The save buttons and the outbox action read it.
     */
    private String currentText = "";
    private String encryptedPrefix;
    private String decryptedPrefix;
    private String errorMessage;
    private String addedToOutboxMessage;
    private TextView byteCountView;
    private TextView encryptCountView;
    private LinearLayout mainArea;
    private MediaPlayer player;
    private ImageButton encryptButton;
    private ImageButton decryptButton;
    private ImageButton keyboardButton;
    private ImageButton saveMineButton;
    private ImageButton saveReceivedButton;
    private ImageButton menuButton;
    private EditText messageInput;
    private CustomView2 animationView;
    private View rootView;
    /**
     * Main-thread handler created in onCreate. It drives refreshRunnable and the result snackbars,
     * and removeCallbacksAndMessages(null) on it stops both.
     */
    private Handler handler;
    /**
     * Net encryptions applied: plus one per successful encryption, minus one per successful
     * decryption, and reset to 0 by the clear action. Encrypting twice and decrypting once leaves
     * 1.
     */
    private int encryptCount = 0;
    private String pendingText;
    // Redraws the animation view every 40 ms until the handler's callbacks are removed
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            animationView.postInvalidate();
            handler.postDelayed(this, 40);
        }
    };
    /**
     * 0 is the background after a decryption, 1 after an encryption, and 2 when the count is back
     * at zero or the text was cleared. Any other value leaves the background unchanged.
     */
    private void updateInputBackground(int flag){
        if(flag==0) messageInput.setBackgroundResource(R.drawable.editext4);
        else if(flag==1) messageInput.setBackgroundResource(R.drawable.editext5);
        else if(flag==2) messageInput.setBackgroundResource(R.drawable.editext3);
        else return;
    }
    /**
     * true hides the text box and shows the animation view, and false does the reverse. The swap
     * goes through runOnUiThread, so it always lands on the UI thread.
     */
    private void setEncryptingMode(final boolean flag){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(flag){
                    messageInput.setVisibility(View.GONE);
                    animationView.setVisibility(View.VISIBLE);
                }
                else{
                    messageInput.setVisibility(View.VISIBLE);
                    animationView.setVisibility(View.GONE);
                }
            }
        });
    }
    /**
     * The flag is inverted: true hides the encrypt, decrypt and menu buttons while work runs, and
     * false shows them again.
     */
    private void setButtonsVisible(final boolean flag){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(!flag){
                    encryptButton.setVisibility(View.VISIBLE);
                    decryptButton.setVisibility(View.VISIBLE);
                    menuButton.setVisibility(View.VISIBLE);
                }
                else{
                    encryptButton.setVisibility(View.GONE);
                    decryptButton.setVisibility(View.GONE);
                    menuButton.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag image resource comes from host.getLanguageFlag(), and the byte count's charset
        // from host.getCharsetName(), so both are refreshed each time the fragment resumes.
        flagImage.setImageResource(host.getLanguageFlag());
        charset = host.getCharsetName();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The input text and both email flags are saved under the same keys that onCreateView reads back on
        // restore.
        outState.putString("text1", messageInput.getText().toString());
        outState.putBoolean("email1", emailFlagOne);
        outState.putBoolean("email2", emailFlagTwo);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Any touch on the main area hides the keyboard. Returning false leaves the event for
        // other handlers.
        mainArea.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                hideKeyboard(getActivity());
                return false;
            }
        });

        keyboardButton.setOnClickListener(this);
    }

    void hideKeyboard(Context context){
        InputMethodManager inputManager= (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the input field's window token, so messageInput must already be set.
        inputManager.hideSoftInputFromWindow(messageInput.getWindowToken(),0);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Restores the saved text into messageInput. This needs onCreateView to have run first, or
        // messageInput is still null.
        if(savedInstanceState!=null) {
            String s1 = savedInstanceState.getString("text1");
            if (s1 != null) {
                messageInput.setText(s1);
            }
        }
    }

    /**
     * Shows the encoded size in thousands of bytes with three decimals. For example, 1536 bytes
     * shows "KBytes:  1.536". If the charset name is unsupported, the exception is printed and the
     * label keeps its previous text.
     */
    public void updateByteCount(){
        String s = messageInput.getText().toString();
        byte[] b = new byte[0];
        try {
            b = s.getBytes(charset);
            String updatedCount = "KBytes:  " + String.format(Locale.US, "%.3f",(float)(b.length)/(float)1000);
            byteCountView.setText(updatedCount);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.host = (CryptoStorage) context;
        // The charset is read here, so updateByteCount has a value before the first onResume.
        this.charset = this.host.getCharsetName();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
        this.alreadyInOutboxMessage = getResources().getString(R.string.fragment_a_email);
        // alreadyInOutboxMessage is assigned three times, and only the last value,
        // fragment_a2_email, is kept.
        this.alreadyInOutboxMessage = getResources().getString(R.string.fragment_a_email2);
        this.errorMessage = getResources().getString(R.string.main_act_msg7);
        this.addedToOutboxMessage = getResources().getString(R.string.fragment_a1_email);
        this.encryptedPrefix = getResources().getString(R.string.main_act_msg1);
        this.decryptedPrefix = getResources().getString(R.string.main_act_msg2);
        this.alreadyInOutboxMessage = getResources().getString(R.string.fragment_a2_email);

        // Bound to the main looper, so everything posted to it runs on the UI thread.
        handler = new Handler(Looper.getMainLooper());
        cryptoTask = new CryptoTask();

    }

    /**
     * Called from the animation view. It returns the screen to the text box and stops the refresh
     * loop before showing the outbox count and confirming with a snackbar.
     */
    @Override
    public void onAnimationFinished(){
        setEncryptingMode(false);
        if(handler!=null)
            handler.removeCallbacksAndMessages(null);
        host.showOutboxCount();
        Snackbar m = Snackbar.make(rootView,addedToOutboxMessage,Snackbar.LENGTH_SHORT);
        m.show();
    }

    // Runs an encryption or decryption on a single background thread and posts the result to the UI
    private class CryptoTask {
        /**
         * A single worker thread, so a second press queues its run behind the first instead of
         * running alongside it.
         */
        private final Executor executor = Executors.newSingleThreadExecutor();
        private boolean success;
        private boolean encrypt;
        /**
         * Set once an outcome has been posted by showResult or finishWithError, and cleared again
         * by start.
         */
        private boolean finished;
        private String input;
        /**
         * A separate main-thread handler, so clearing it at the end of a run does not drop the
         * fragment handler's posts.
         */
        private Handler mainHandler = new Handler(Looper.getMainLooper());
        public void start(String input,boolean encrypt){
            finished=false;
            success=true;
            this.encrypt=encrypt;
            this.input=input;
            currentText="";
            // Clears pending snackbars and redraw posts on the fragment's handler. That also stops
            // an outbox animation loop that is still running.
            handler.removeCallbacksAndMessages(null);
        }
        public void finishWithError(){
            finished = true;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    setEncryptingMode(false);
                    setButtonsVisible(false);
                    // Drops anything else still queued on this task's handler once the error state
                    // is shown.
                    mainHandler.removeCallbacksAndMessages(null);
                }
            });
        }
        public void showResult() {
            finished = true;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Runs on the main thread. Setting the text fires the text watcher, which
                    // copies the same value back into currentText and updates the byte count.
                    messageInput.setText(currentText);
                    updateByteCount();
                    // On failure the new text is still shown, but the count and background are
                    // left unchanged.
                    if(success) {
                        if (encrypt) {
                            encryptCount++;
                            String str = "Encrypted:  "+encryptCount;
                            encryptCountView.setText(str);
                            updateInputBackground(1);
                            // The confirmation is posted on the fragment handler, so it shows
                            // after this UI update has finished.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Snackbar message1 = Snackbar.make(rootView, encryptedPrefix, Snackbar.LENGTH_SHORT);
                                    message1.show();
                                }
                            });
                        } else {
                            encryptCount--;
                            String str = "Encrypted:  "+encryptCount;
                            encryptCountView.setText(str);
                            updateInputBackground(0);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Snackbar message12 = Snackbar.make(rootView, decryptedPrefix, Snackbar.LENGTH_SHORT);
                                    message12.show();
                                }
                            });
                        }
                    }
                    // For example, one encryption followed by one decryption brings the count back
                    // to 0 and overrides the background chosen above with the neutral one.
                    if(encryptCount==0)updateInputBackground(2);
                    setEncryptingMode(false);
                    setButtonsVisible(false);
                    mainHandler.removeCallbacksAndMessages(null);
                }
            });
        }
        public void showProgress() {
            // If posting throws, the run is marked failed, an error dialog and sound are shown,
            // and finishWithError sets finished so the background result is discarded.
            try {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (encrypt)
                            animationView.setTimeText("Encrypting..", true);
                        else
                            animationView.setTimeText("Decrypting..", false);
                        setEncryptingMode(true);
                        setButtonsVisible(true);
                    }
                });
            } catch (Exception e) {
                success=false;
                ErrorDialog errorDialog = ErrorDialog.create();
                errorDialog.setMessage(errorMessage);
                errorDialog.show(getActivity().getSupportFragmentManager(), "");
                player = MediaPlayer.create(getActivity(), R.raw.error);
                // The player releases itself when the error sound finishes.
                player.setOnCompletionListener(MediaPlayer::release);
                player.start();
                finishWithError();
            }
        }
        /**
         * Resets the charset before running the crypto off the UI thread. If finished is already
         * set, for example after an earlier error, the result is discarded.
         */
        public void runInBackground(){
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The host's text charset is reset before the engine runs.
                        host.restoreTextCharset();
                        if(encrypt)
                            currentText = host.getCryptoEngine().encrypt(input);
                        else
                            currentText = host.getCryptoEngine().decrypt(input);
                        if(!finished)
                            showResult();
                        else
                            finishWithError();
                    } catch (Exception e) {
                        success=false;
                        // Only a failure before any outcome shows the dialog and sound. Either way
                        // the exception is logged.
                        if(!finished){
                            ErrorDialog errorDialog = ErrorDialog.create();
                            errorDialog.setMessage(errorMessage);
                            errorDialog.show(getActivity().getSupportFragmentManager(), "");
                            player = MediaPlayer.create(getActivity(), R.raw.error);
                            player.setOnCompletionListener(MediaPlayer::release);
                            player.start();
                            finishWithError();
                        }
                        Log.v("pap44", "Exception "+e.toString());
                    }
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Views are looked up and listeners wired here. messageInput is assigned further down,
        // which still works because the listeners read it only when clicked.
        rootView = inflater.inflate(R.layout.fragmenta, container, false);

        byteCountView = rootView.findViewById(R.id.textView2);
        encryptCountView = rootView.findViewById(R.id.textView3);
        mainArea = rootView.findViewById(R.id.main_area);
        encryptButton = rootView.findViewById(R.id.button);
        encryptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard(getActivity());
                // The order matters: start records the input and mode, showProgress swaps in the
                // animation, and runInBackground queues work that reads the input recorded by
                // start.
                cryptoTask.start(messageInput.getText().toString(),true);
                cryptoTask.showProgress();
                cryptoTask.runInBackground();
            }
        });
        decryptButton = rootView.findViewById(R.id.button2);
        decryptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard(getActivity());
                cryptoTask.start(messageInput.getText().toString(), false);
                cryptoTask.showProgress();
                cryptoTask.runInBackground();
            }
        });
        keyboardButton = rootView.findViewById(R.id.button3);

        saveMineButton = rootView.findViewById(R.id.button4);
        saveMineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The two save buttons both pass currentText to the host. Only the boolean
                // differs between them.
                host.saveToChat(currentText,true);
            }
        });

        saveReceivedButton = rootView.findViewById(R.id.button5);
        saveReceivedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                host.saveToChat(currentText,false);
            }
        });

        menuButton = rootView.findViewById(R.id.button6);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The popup is anchored to the menu button and its three actions are handled by
                // item id.
                final PopupMenu popup = new PopupMenu(getActivity(), menuButton);
                //Inflating the Popup using xml file
                popup.getMenuInflater().inflate(R.menu.menu1, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        int itemId = item.getItemId();
                        if(itemId == R.id.action1_settings){

                            // Pastes only when the primary clip is plain text, using its first
                            // item. Otherwise the box is set to empty.
                            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                            CharSequence text = "";
                            if (clipboard.hasPrimaryClip()) {
                                ClipDescription description = clipboard.getPrimaryClipDescription();
                                ClipData data = clipboard.getPrimaryClip();
                                if (data != null && description != null && description.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN))
                                    text = String.valueOf(data.getItemAt(0).getText());
                            }
                            messageInput.setText(text);
                        }
                        else if(itemId==R.id.action1_settings2){
                            // Clears the text, resets the count to 0 and restores the neutral
                            // background.
                            currentText="";
                            messageInput.setText(currentText);
                            updateInputBackground(2);
                            encryptCount=0;
                            String str = "Encrypted:  "+encryptCount;
                            encryptCountView.setText(str);
                        }
                        else if(itemId==R.id.action1_settings3){
                            // The action is ignored when there is no text, and an alert is shown
                            // when the text is already in the outbox.
                            if(currentText.isEmpty())
                                return false;
                            if(!host.addTextToOutbox(currentText)) {
                                AlertMessageDialog alertMessageDialog = AlertMessageDialog.create();
                                alertMessageDialog.setMessage(alreadyInOutboxMessage);
                                alertMessageDialog.show(getActivity().getSupportFragmentManager(), "");
                                return false;
                            }
                            pendingText = messageInput.getText().toString();
                            // Starts the 40 ms redraw loop immediately. cancel and onDestroyView stop it by
                            // clearing the handler.
                            handler.postDelayed(refreshRunnable,0);
                            // When the animation ends, onAnimationFinished shows the text box
                            // again and stops the redraw loop.
                            animationView.startAnimation();
                            setEncryptingMode(true);
                        }
                        // Every branch returns false, so the click is never reported as consumed.
                        return false;
                    }
                });
                popup.show(); //showing popup menu
            }
        });
        messageInput = rootView.findViewById(R.id.editText);
        messageInput.addTextChangedListener( new TextWatcher() {
            public void afterTextChanged(Editable s) {}
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Every change, including programmatic setText calls, refreshes currentText and
                // the byte count.
                currentText = messageInput.getText().toString();
                updateByteCount();
            }
        });

        animationView = (CustomView2) rootView.findViewById(R.id.customView2);
        // The animation view stays hidden until a crypto run or the outbox action shows it.
        // setComm hands it this fragment as its Cancellable.
        animationView.setMode(false);
        animationView.setComm(this);
        animationView.setVisibility(View.GONE);
        flagImage = rootView.findViewById(R.id.img_flag);

        if (savedInstanceState != null) {
            String s1 = savedInstanceState.getString("text1");
            if (s1 != null) {
                // A restored page is attached before the host has read its charset, so the byte
                // count reads it again here.
                charset = host.getCharsetName();
                messageInput.setText(s1);

            }
            // Both flags are read back from the keys written in onSaveInstanceState. On a fresh
            // start they keep their default false.
            emailFlagOne = savedInstanceState.getBoolean("email1");
            emailFlagTwo = savedInstanceState.getBoolean("email2");
        }
        else{
            messageInput.setText("");
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the redraw loop and any pending snackbars, so nothing touches the view after it is
        // destroyed.
        if(handler!=null) handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onClick(View view) {
        // Only the keyboard button registers this listener, in onViewCreated. A tap hides the soft
        // keyboard.
        if(view.getId()==R.id.button3)
            hideKeyboard(getActivity());
    }
}
