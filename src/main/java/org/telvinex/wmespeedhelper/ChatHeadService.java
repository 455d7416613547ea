/*
 * Shows a floating speed-sign icon over other apps and lets the user record the displayed speed
 * limit together with the latest GPS fix, then send all recorded entries by email. onCreate builds
 * two overlay windows, the small head and a larger option panel, starts GPS updates that keep the
 * latest fix in speedMemo, and wires the head's gestures: a fling steps the shown speed, a double
 * tap or a long press without dragging confirms and saves it, a drag to a screen corner saves or
 * resets, and a single tap swaps the head for the panel. The panel can start speech recognition,
 * whose results go through speechListener. TextToSpeech starts asynchronously and reports back in
 * onInit, and only after that does ttsEnabled let the code speak. shareData turns the stored
 * entries into a JSON text and opens an email chooser.
 */
package org.telvinex.wmespeedhelper;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.ContextCompat;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.logging.Handler;

// classe principale del servizio che mostra la chat head.
public class ChatHeadService extends Service implements TextToSpeech.OnInitListener {
	/**
	 * Holds the shown speed, the last confirmed speed, the last GPS fix and the saved entries. The
	 * gestures, speech results and shareData all read and write it, so it must exist before any
	 * touch arrives.
	 */
	private speedMemo speedMemo = null;
	private saveData saveData;
    private speedSignal speedSignal;
    private WindowManager windowManager;
    private LinearLayout chatLayout;
    private ImageView chatHead;
    /**
     * Window layout of the head. Its x and y are changed while dragging, written to preferences,
     * and reused whenever the head is added back after the panel closes.
     */
    private WindowManager.LayoutParams params;
    /**
     * Blink shown as confirmation feedback when vibration is not the chosen feedback mode.
     */
    private Animation animation = null;
    /**
     * Stays null when the device offers no recognition service, so every use of it must check for
     * null first.
     */
    private SpeechRecognizer speechObject = null;
    private TextToSpeech speaker;
    private Vibrator vb = null;
    private int width;
    private int height;
    /**
     * Stays false until onInit sets a language, so nothing is spoken before the engine is ready or
     * when no language works. It also decides whether the exit button stops the engine.
     */
    private boolean ttsEnabled = false;
    /**
     * Parameters for the speak call used below Lollipop. They are set only where ttsEnabled
     * becomes true, so they exist whenever that branch runs.
     */
    private HashMap<String, String> ttsHash;
    private Handler handler;
    /**
     * Resource id of the last real sign shown, used to restore the head after it showed the
     * temporary reset image.
     */
    private int lastImage;
    private LinearLayout optionLayout;
    private ImageView opt1, opt2, opt3, opt4, opt5;
    private WindowManager.LayoutParams paramsOpt;
    /**
     * Last window x,y of the head, seeded from preferences and updated while dragging. The exit
     * button saves these values.
     */
    private int[] locationOnScreen = new int[2];

    // binding a null in quanto questo servizio non lo prevede
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // all'avvio l'applicazione inizializza per quanto possibile tutte le componenti e le variabili necessarie
    // al funzionamento
    @Override
    public void onCreate() {
        super.onCreate();
        // Initialisation finishes later in onInit; gestures that happen before then confirm speeds
        // silently, because ttsEnabled is still false.
        speaker = new TextToSpeech(getApplicationContext(), this);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        chatHead = new ImageView(this);
        chatHead.setImageResource(R.drawable.k50);
        lastImage = R.drawable.k50;
        opt1 = new ImageView(this);
        opt1.setImageResource(R.drawable.close);
        opt2 = new ImageView(this);
        opt2.setImageResource(R.drawable.tts);
        opt3 = new ImageView(this);
        opt3.setImageResource(R.drawable.opt);
        opt4 = new ImageView(this);
        opt4.setImageResource(R.drawable.send);
        opt5 = new ImageView(this);
        opt5.setImageResource(R.drawable.exitbetter);
        chatLayout = new LinearLayout(this);
        optionLayout = new LinearLayout(this);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        optionLayout.setGravity(Gravity.CENTER_VERTICAL);
        // Before layout a view's left and top are 0, so getX and getY give just the translation:
        // cX is 20 and cY is 0. The other buttons are then shifted from their own slots in the
        // horizontal row: opt2 to (90,-150), opt3 to (140,0), opt4 to (0,110) and opt5 to
        // (-100,150).
        opt1.setX(20);
        float cX = opt1.getX();
        float cY = opt1.getY();
        optionLayout.addView(opt1);
        LinearLayout.LayoutParams o2p = new LinearLayout.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        opt2.setLayoutParams(o2p);
        opt2.setX(cX + 70);
        opt2.setY(cY - 150);
        optionLayout.addView(opt2);
        LinearLayout.LayoutParams o3p = new LinearLayout.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        opt3.setLayoutParams(o3p);
        opt3.setX(cX + 120);
        opt3.setY(cY);
        optionLayout.addView(opt3);
        LinearLayout.LayoutParams o4p = new LinearLayout.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        opt4.setLayoutParams(o4p);
        opt4.setX(cX - 20);
        opt4.setY(cY + 110);
        optionLayout.addView(opt4);
        LinearLayout.LayoutParams o5p = new LinearLayout.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        opt5.setLayoutParams(o5p);
        opt5.setX(cX - 120);
        opt5.setY(cY + 150);
        optionLayout.addView(opt5);
        speedSignal = new speedSignal(this);
        speedMemo = new speedMemo(this);
        // Starts at 50, which matches the k50 image set on the head above.
        speedMemo.setShownSpeed(50);
        saveData = new saveData(this);
        vb = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // Fades from opaque to clear in 500 ms, repeats 5 more times while reversing direction, so
        // it gives six passes (about 3 s) and ends on a pass back to fully opaque.
        animation = new AlphaAnimation(1,0);
        animation.setDuration(500);
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatCount(5);
        animation.setRepeatMode(Animation.REVERSE);
        if (SpeechRecognizer.isRecognitionAvailable(this)) {
            speechObject = SpeechRecognizer.createSpeechRecognizer(this);
            speechObject.setRecognitionListener(speechListener);
        }
        SharedPreferences myPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        width = size.x;
        height = size.y;
        // Positions are kept as strings; a stored value that is not an integer would make parseInt
        // throw and stop onCreate. If nothing is stored, the defaults put the head at 0,200.
        int posX = Integer.parseInt(myPref.getString("OPTx", "0"));
        int posY = Integer.parseInt(myPref.getString("OPTy", "200"));
        locationOnScreen[0] = posX;
        locationOnScreen[1] = posY;
        // questi parametri servono per la posizione su schermo della chatHead e la trasparenza (anche del background del linear layout)
        params=new WindowManager.LayoutParams(250,250,WindowManager.LayoutParams.TYPE_PHONE,WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,PixelFormat.TRANSLUCENT);
        // Top-start gravity makes params.x and params.y offsets from the top-left corner, which is
        // what the drag arithmetic in ACTION_MOVE assumes.
        params.gravity= Gravity.TOP | Gravity.START;
        params.x=posX;
        params.y=posY;
        params.windowAnimations = android.R.style.Animation_Toast;
        // qui si aggiunge la chatHead al layout e al windowmanager
        chatLayout.addView(chatHead);
        // With 0 ms and 0 m as minimums, every GPS fix is delivered. Without the permission no fix
        // ever reaches speedMemo, so confirmations only show the noGpsFix message.
        LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        // se ottengo il permesso di utilizzare l'LBS richiedo subito l'aggiornamento della posizione
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED)
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
        // Only the head is shown at start; the panel is added later, on a single tap or through
        // showWindow.
        windowManager.addView(chatLayout, params);
        // The panel is a 500x500 window centred vertically at the left edge, 10 px down. It does
        // not take focus, so key input still goes to the app underneath.
        paramsOpt=new WindowManager.LayoutParams(500,500,WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,PixelFormat.TRANSLUCENT);
        paramsOpt.gravity= Gravity.CENTER_VERTICAL | Gravity.START;
        paramsOpt.x=0;
        paramsOpt.y=10;
        paramsOpt.windowAnimations = android.R.style.Animation_Toast;
        // Light grey with alpha 180 of 255, so the app below shows through the panel.
        optionLayout.setBackgroundColor(Color.argb(180, 213, 211, 211));
        // qui definisco il gestore generale dei tocchi su chatHead
        chatHead.setOnTouchListener(new View.OnTouchListener() {
            // State for one touch sequence: window and raw pointer positions taken at ACTION_DOWN,
            // plus flags that the gesture detector sets and ACTION_UP or ACTION_MOVE use up.
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;
            private int diffX;
            private int diffY;
            private float actualTouchX;
            private float actualTouchY;
            private boolean toRight;
            private boolean toTop;
            private int fingerOnScreen;
            private boolean longTouchDetected = false;
            private boolean flingDetected = false;
            private boolean moveDetected = false;
            private float flingInitialX = 0;
            private float flingInitialY = 0;
            // onTouch passes each event to this detector before its own switch runs, so a flag set
            // here, for example by onFling on the up event, is already set when the ACTION_UP case
            // reads it.
            private GestureDetector gestureDetector = new GestureDetector(ChatHeadService.this, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    return false;
                }

                @Override
                public void onShowPress(MotionEvent e) {

                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return false;
                }
                // questo gesto conferma la velocità mostrata, la pronuncia se il TTS è attivo e la salva
                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    // prima controllo di aver ottenuto almeno un fix
                    prefHelper prefHelper;
                    int currentSpeed = 0;
                    // getShownSpeed is the value picked by flinging or speech; getSignGreen maps
                    // it to a confirmed-sign image. A result of 0 or less means there is no such
                    // image, and then nothing is saved, spoken or signalled.
                    if (speedMemo.getLastLat() != -1) {
                        currentSpeed = speedMemo.getShownSpeed();
                        int currentRes = speedSignal.getSignGreen(String.valueOf(currentSpeed));
                        if (currentRes > 0) {
                            chatHead.setImageResource(currentRes);
                            lastImage = currentRes;
                            speedMemo.setLastSpeed(currentSpeed);
                            // The entry pairs the speed just confirmed with the most recent fix
                            // stored by locationListener, however old that fix is.
                            speedMemo.saveLoc(speedMemo.getLastSpeed(), speedMemo.getLastLat(), speedMemo.getLastLng());
                            if (ttsEnabled) {
                                // controllo la versione di Android per scegliere la forma di speak da usare
                                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
                                    // From Lollipop on, speak takes a Bundle and an utterance id;
                                    // passing null uses the default stream, so ttsHash and its
                                    // stream choice matter only on older versions.
                                    speaker.speak(String.valueOf(currentSpeed), TextToSpeech.QUEUE_ADD, null, "");
                                } else {
                                    speaker.speak(String.valueOf(currentSpeed), TextToSpeech.QUEUE_ADD, ttsHash);
                                }
                            }
                            prefHelper = new prefHelper(ChatHeadService.this);
                            // se l'utente ha selezionato la vibrazione come feedback alternativo...
                            if (prefHelper.getFeedbackMode().equals("1")) {
                                // controllo se lo smartphone supporta realmente la vibrazione
                                if (vb.hasVibrator()) {
                                    vb.vibrate(500);
                                }
                            } else
                                chatHead.startAnimation(animation);
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), getText(R.string.noGpsFix), Toast.LENGTH_LONG).show();
                    }
                    return true;
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    return false;
                }
                // alla rilevazione di un longpress segno il long touch, gestito poi al rilascio o durante il movimento
                @Override
                public void onLongPress(MotionEvent e) {
                    // Setting this flag does two things: it allows dragging in ACTION_MOVE, and on
                    // release without a drag it confirms the speed.
                    longTouchDetected = true;
                }
                // alla rilevazione di un singleTap confermato abilito il menu delle funzioni secondarie
                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    // The detector confirms a single tap only after the double-tap timeout has
                    // passed, so a double tap does not also open the panel. The head window is
                    // removed here and later added back with the same params, so its position is
                    // kept.
                    windowManager.removeView(chatLayout);
                    windowManager.addView(optionLayout, paramsOpt);
                    return true;
                }
                // con un fling ("lancio") memorizzo il punto di partenza; la velocità viene cambiata al rilascio
                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    // Only the starting point is kept; the velocities are ignored. ACTION_UP
                    // compares the release Y with this start Y to choose the direction. Both
                    // values are relative to the view.
                    flingDetected = true;
                    flingInitialX = e1.getX();
                    flingInitialY = e1.getY();
                    return true;
                }
            });
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                switch (event.getAction()) {
                    // qui fotografo "ex-novo" posizione delle icona e posizione del punto di inizio touch
                    case MotionEvent.ACTION_DOWN:
                        // Raw screen coordinates are used for the pointer because the view moves
                        // under the finger, which would shift view-relative coordinates. The
                        // window position is taken from params.
                        initialX = params.x;
                        initialY = params.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        fingerOnScreen = event.getPointerCount();
                        return true;
                    case MotionEvent.ACTION_UP:
                        // A long press with no drag confirms the speed exactly as a double tap
                        // does. After a drag, moveDetected is set, so the drop-zone branch below
                        // runs instead.
                        if (longTouchDetected && !moveDetected) {
                            longTouchDetected = false;
                            int currentSpeed, currentRes;
                            prefHelper prefHelper;
                            if (speedMemo.getLastLat() != -1) {
                                currentSpeed = speedMemo.getShownSpeed();
                                currentRes = speedSignal.getSignGreen(String.valueOf(currentSpeed));
                                if (currentRes > 0) {
                                    chatHead.setImageResource(currentRes);
                                    lastImage = currentRes;
                                    speedMemo.setLastSpeed(currentSpeed);
                                    speedMemo.saveLoc(speedMemo.getLastSpeed(), speedMemo.getLastLat(), speedMemo.getLastLng());
                                    if (ttsEnabled) {
                                        // controllo la versione di Android per scegliere la forma di speak da usare
                                        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
                                            speaker.speak(String.valueOf(currentSpeed), TextToSpeech.QUEUE_ADD, null, "");
                                        } else {
                                            speaker.speak(String.valueOf(currentSpeed), TextToSpeech.QUEUE_ADD, ttsHash);

                                        }
                                    }
                                    prefHelper = new prefHelper(ChatHeadService.this);
                                    if (prefHelper.getFeedbackMode().equals("1")) {
                                        if (vb.hasVibrator()) {
                                            vb.vibrate(500);
                                        }
                                    } else
                                        chatHead.startAnimation(animation);

                                }
                            } else {
                                Toast.makeText(getApplicationContext(), getText(R.string.noGpsFix), Toast.LENGTH_LONG).show();
                            }
                        } else if (moveDetected) {
                            moveDetected = false;
                            longTouchDetected = false;
                            fingerOnScreen = 0;
                            int[] location = new int[2];
                            // getLocationOnScreen gives absolute screen pixels. The top-left zone
                            // (x up to 50, y up to 100) saves and mails the data when there are
                            // entries. The top-right zone starts at width-300, for example x from
                            // 780 on a 1080 px wide screen.
                            chatHead.getLocationOnScreen(location);
                            boolean stopIt = false;
                            // quando lascio la header...
                            // se corrisponde l'area del cestino...
                            if (location[0] <= 50 && location[1] <= 100) {
                                // salva i dati (ma solo se ci sono dati!)
                                if (speedMemo.getSpeedJsonSize() > 0) {
                                    saveData.save(ChatHeadService.this);
                                    shareData();
                                }
                            // se rilascio nell'area della tazzina del caffè
                            } else if (location[0] >= width - 300 && location[1] <= 100) {
                                // Writes startMode "1" to the default preferences, then reports
                                // resetDone by voice or, without TTS, with a toast.
                                SharedPreferences myPref = PreferenceManager.getDefaultSharedPreferences(ChatHeadService.this);
                                SharedPreferences.Editor editor = myPref.edit();
                                editor.putString("startMode", "1");
                                editor.apply();
                                if (ttsEnabled) {
                                    // controllo la versione di Android per scegliere la forma di speak da usare
                                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
                                        speaker.speak(String.valueOf(getText(R.string.resetDone)), TextToSpeech.QUEUE_ADD, null, "");
                                    } else {
                                        speaker.speak(String.valueOf(getText(R.string.resetDone)), TextToSpeech.QUEUE_ADD, ttsHash);

                                    }
                                } else
                                    Toast.makeText(getApplicationContext(), getText(R.string.resetDone), Toast.LENGTH_LONG).show();
                                // ripristino l'ultima icona mostrata
                                chatHead.setImageResource(lastImage);
                            }
                            if (stopIt) {
                                speechObject.stopListening();
                                speechObject.destroy();
                                if (ttsEnabled) {
                                    speaker.stop();
                                    speaker.shutdown();
                                }
                                stopSelf();
                            }
                        } else if (flingDetected) {
                            flingDetected = false;
                            // Worked example: shown 50, a fling up gives 40 and a fling down gives
                            // 60. Down steps stop at 150 and up steps stop at 10, because 10 is
                            // not above 10. Starting from a multiple of 10, the value stays
                            // between 10 and 150.
                            int currentSpeed = speedMemo.getShownSpeed();
                            int currentRes;
                            if (event.getY() < flingInitialY) {
                                // fling verso l'alto, decremento la velocità di 10 al 'click'
                                if (currentSpeed > 10)
                                    currentSpeed = currentSpeed - 10;
                            } else {
                                if (currentSpeed < 150)
                                    currentSpeed = currentSpeed + 10;
                            }
                            // getSign gives the unconfirmed image. Only the shown speed changes;
                            // the confirmed speed and the saved entries stay as they are until a
                            // double tap, long press or speech result.
                            currentRes = speedSignal.getSign(String.valueOf(currentSpeed));
                            if (currentRes > 0) {
                                chatHead.setImageResource(currentRes);
                                lastImage = currentRes;
                                speedMemo.setShownSpeed(currentSpeed);
                            }
                        }
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // qui attivo il movimento solo quando e' stato riconosciuto un "long touch"
                        if (longTouchDetected) {
                            int[] location = new int[2];
                            chatHead.getLocationOnScreen(location);
                            // Exact pixel comparisons: the reset image appears only when the head
                            // is exactly at y 72 with x at or beyond width-300. Any other position
                            // except exactly (0,72) shows lastImage again, so the reset image
                            // disappears once the head moves away.
                            if (location[0] == 0 && location[1] == 72) {
                                // in questa posizione l'immagine resta invariata
                            } else if (location[0] >= width-300 && location[1] == 72) {
                                // se si sta andando sul tasto RESET DATI mostra l'immagine di reset
                                chatHead.setImageResource(R.drawable.reset);
                            } else
                                chatHead.setImageResource(lastImage);
                            actualTouchX = event.getRawX();
                            actualTouchY = event.getRawY();
                            // in base alla direzione calcolo la distanza percorsa in entrambi gli assi
                            if (actualTouchX > initialTouchX) {
                                toRight = true;
                                diffX = (int) (actualTouchX - initialTouchX);
                            } else if (actualTouchX < initialTouchX) {
                                toRight = false;
                                diffX = (int) (initialTouchX - actualTouchX);
                            } else diffX = 0;
                            if (actualTouchY > initialTouchY) {
                                toTop = false;
                                diffY = (int) (actualTouchY - initialTouchY);
                            } else if (actualTouchY < initialTouchY) {
                                toTop = true;
                                diffY = (int) (initialTouchY - actualTouchY);
                            } else diffY = 0;
                            // Movements of 50 px or less on both axes leave the window in place
                            // and moveDetected false, so releasing then counts as a long-press
                            // confirm. In the example above, 80 > 50, so the window moves to
                            // (initialX+80, initialY-40).
                            if (diffX > 50 || diffY > 50) {
                                moveDetected = true;
                                if (toRight)
                                    params.x = initialX + diffX;
                                else
                                    params.x = initialX - diffX;
                                if (toTop)
                                    params.y = initialY - diffY;
                                else
                                    params.y = initialY + diffY;
                                // This stores the window offsets, not getLocationOnScreen values,
                                // because onCreate feeds the saved numbers back into params.x and
                                // params.y.
                                locationOnScreen[0] = params.x;
                                locationOnScreen[1] = params.y;
                                // Repositions the existing overlay window without removing it, so
                                // the touch sequence goes on.
                                windowManager.updateViewLayout(chatLayout, params);
                            }
                        }
                        return true;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        // These cases only record the current pointer count and consume the event.
                        fingerOnScreen = event.getPointerCount();
                        return true;
                    case MotionEvent.ACTION_POINTER_UP:
                        fingerOnScreen = event.getPointerCount();
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                        fingerOnScreen = event.getPointerCount();
                        return true;
                }
                // Other actions are not consumed.
                return false;
            }

        });
        // Closes the panel and shows the head again at its last window position.
        opt1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                windowManager.removeView(optionLayout);
                windowManager.addView(chatLayout, params);
            }
        });
        opt2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a recognizer the user is told so; without a network only the noNet
                // message appears. Results arrive later in speechListener.onResults.
                if (speechObject == null) {
                    Toast.makeText(getApplicationContext(), getText(R.string.noVoiceRec), Toast.LENGTH_LONG).show();
                } else if(isConnected()) {
                    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                    // Listening starts before the windows are swapped, so the head is back on
                    // screen by the time results come in.
                    speechObject.startListening(intent);
                    windowManager.removeView(optionLayout);
                    windowManager.addView(chatLayout, params);
                } else {
                    Toast.makeText(getApplicationContext(), getText(R.string.noNet), Toast.LENGTH_LONG).show();
                }
            }
        });
        opt3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a
                // Service, not from an Activity context.
                windowManager.removeView(optionLayout);
                windowManager.addView(chatLayout, params);
                Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        opt4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no entries the button does nothing and the panel stays open.
                if (speedMemo.getSpeedJsonSize() > 0) {
                    // The head is put back and its window position stored: it is not laid out
                    // yet, so its on-screen position would read 0,0. It is then removed before
                    // the chooser opens.
                    windowManager.removeView(optionLayout);
                    windowManager.addView(chatLayout, params);
                    SharedPreferences myPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                    myPref.edit().putString("OPTx", String.valueOf(params.x)).apply();
                    myPref.edit().putString("OPTy", String.valueOf(params.y)).apply();
                    windowManager.removeView(chatLayout);
                    // Entries are saved first, and then shareData builds the mail from the same
                    // entries in speedMemo.
                    saveData.save(ChatHeadService.this);
                    shareData();
                }
            }
        });
        opt5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Exit sequence: close the panel, save and mail any entries, stop recognition and
                // speech, save the position, then stopSelf, which leads to onDestroy.
                windowManager.removeView(optionLayout);
                if (speedMemo.getSpeedJsonSize() > 0) {
                    saveData.save(ChatHeadService.this);
                    shareData();
                }
                // il riconoscitore esiste solo se il servizio di riconoscimento è disponibile
                if (speechObject != null) {
                    speechObject.stopListening();
                    speechObject.destroy();
                }
                if (ttsEnabled) {
                    speaker.stop();
                    speaker.shutdown();
                }
                SharedPreferences myPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                // Positions are stored as strings because onCreate reads them back with getString
                // and Integer.parseInt. Storing them as ints would make getString fail there. If
                // the head was never dragged in this run, the position it started at is stored.
                myPref.edit().putString("OPTx", String.valueOf(locationOnScreen[0])).apply();
                myPref.edit().putString("OPTy", String.valueOf(locationOnScreen[1])).apply();
                Toast.makeText(getApplicationContext(), getText(R.string.closingUp), Toast.LENGTH_LONG).show();
                stopSelf();
            }
        });
    }

    /**
     * Removing the listener stops the GPS callbacks that would otherwise keep writing into
     * speedMemo after the service ends.
     */
    @Override
    public void onDestroy() {
        // The speaker is created in onCreate, so shutdown here frees the TTS engine when the
        // service stops; GPS updates stop with it.
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
        if(speaker != null){
            speaker.stop();
            speaker.shutdown();
        }
        super.onDestroy();
    }

    /**
     * Called once the TextToSpeech engine has started. If status is not SUCCESS, nothing here runs
     * and ttsEnabled stays false.
     */
    @Override
    public void onInit(int status) {
        int result;
        if (status == TextToSpeech.SUCCESS) {
            // Tries the device locale first; if its data is missing or it is unsupported, tries
            // Locale.UK. If both fail, only the noTTS toast is shown and speech stays disabled.
            result = speaker.setLanguage(Locale.getDefault());
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                result = speaker.setLanguage(Locale.UK);
                if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    Toast.makeText(this, getText(R.string.noTTS), Toast.LENGTH_LONG).show();
                } else {
                    ttsEnabled = true;

                    ttsHash = new HashMap<String, String>();
                    // "streamType" is the legacy parameter key for the audio stream. Its value
                    // must be a string, here the notification stream's number.
                    ttsHash.put("streamType", String.valueOf(AudioManager.STREAM_NOTIFICATION));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        speaker.speak(String.valueOf(getText(R.string.initOK)), TextToSpeech.QUEUE_ADD, null, "");
                    } else {
                        speaker.speak(String.valueOf(getText(R.string.initOK)), TextToSpeech.QUEUE_ADD, ttsHash);

                    }
                }
            } else {
                // The default locale worked: speech is enabled with the same parameters and the
                // initOK message is spoken.
                ttsEnabled = true;
                ttsHash = new HashMap<String, String>();
                ttsHash.put("streamType", String.valueOf(AudioManager.STREAM_NOTIFICATION));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    speaker.speak(String.valueOf(getText(R.string.initOK)), TextToSpeech.QUEUE_ADD, null, "");
                } else {
                    speaker.speak(String.valueOf(getText(R.string.initOK)), TextToSpeech.QUEUE_ADD, ttsHash);

                }
            }
        }
    }
    /**
     * Each fix overwrites the stored timestamp, coordinates and Location. The bearing is updated
     * only when the fix has one, so otherwise the previous bearing stays.
     */
    LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (location.hasBearing()) {
                speedMemo.setLastBearing(location.getBearing());
            }
            speedMemo.setLastTimeStamp(location.getTime());
            speedMemo.setLastLat(location.getLatitude());
            speedMemo.setLastLng(location.getLongitude());
            speedMemo.setLastLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };
    /**
     * Only onResults acts. Errors and partial results are ignored, so a failed recognition gives
     * the user no feedback.
     */
    RecognitionListener speechListener = new RecognitionListener() {
        @Override
        public void onReadyForSpeech(Bundle params) {
        }

        @Override
        public void onBeginningOfSpeech() {
        }

        @Override
        public void onRmsChanged(float rmsdB) {

        }

        @Override
        public void onBufferReceived(byte[] buffer) {

        }

        @Override
        public void onEndOfSpeech() {

        }

        @Override
        public void onError(int error) {
        }

        @Override
        public void onResults(Bundle results) {
            ArrayList<String> risultati;
            boolean getIt = false;
            int pos = 0;
            risultati = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            if (risultati != null) {
                // Checks at most the first five hypotheses and stops at the first one
                // speedSignal.contains accepts. For example, with ["fifty", "50", "60"], if only
                // "50" and "60" are accepted, pos becomes 1 and "60" is ignored.
                for (int i = 0; i < risultati.size() && i < 5 && !getIt; i++) {
                    if (speedSignal.contains(risultati.get(i))) {
                        getIt = true;
                        pos = i;
                    }
                }
                // dai risultati del riconoscimento cerco, tra i primi cinque, il primo elemento che sia un numero
                // della mia lista di segnali; gli eventuali successivi vengono ignorati
            }
            // Il reconizer a volte ritorna la velocità ma non il GPS è presente / ho un fix
            if (getIt && speedMemo.getLastLat() != -1) {
                if (ttsEnabled) {
                    // controllo la versione di Android per scegliere la forma di speak da usare
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
                        speaker.speak(risultati.get(pos), TextToSpeech.QUEUE_ADD, null, "");
                    } else {
                        speaker.speak(risultati.get(pos), TextToSpeech.QUEUE_ADD, ttsHash);

                    }
                }
                // salvo la posizione corrente insieme alla velocità riconosciuta
                speedMemo.saveLoc(Integer.parseInt(risultati.get(pos)), speedMemo.getLastLat(), speedMemo.getLastLng());
                int res = speedSignal.getSignGreen(String.valueOf(risultati.get(pos)));
                // se si ha un segnale corretto si cambia l'immagine di CHATHEAD
                if (res > 0) {
                    chatHead.setImageResource(res);
                    lastImage = res;
                    speedMemo.setLastSpeed(Integer.valueOf(risultati.get(pos)));
                    speedMemo.setShownSpeed(Integer.valueOf(risultati.get(pos)));
                }
            } else if (speedMemo.getLastLat() == -1){
                if (ttsEnabled){
                    // controllo la versione di Android per scegliere la forma di speak da usare
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
                        // From Lollipop on, speak accepts the CharSequence from getText directly;
                        // the older overload needs a String, hence the cast in the other branch.
                        speaker.speak(getText(R.string.noGpsFix), TextToSpeech.QUEUE_ADD, null, "");
                    } else {
                        speaker.speak((String)getText(R.string.noGpsFix), TextToSpeech.QUEUE_ADD, ttsHash);

                    }
                } else
                    Toast.makeText(getApplicationContext(), getText(R.string.noGpsFix), Toast.LENGTH_LONG).show();
            } else {
                if (ttsEnabled){
                    // controllo la versione di Android per scegliere la forma di speak da usare
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
                        speaker.speak(getText(R.string.noValidSpeed), TextToSpeech.QUEUE_ADD, null, "");
                    } else {
                        speaker.speak((String)getText(R.string.noValidSpeed), TextToSpeech.QUEUE_ADD, ttsHash);

                    }
                } else
                    Toast.makeText(getApplicationContext(), getText(R.string.noValidSpeed), Toast.LENGTH_LONG).show();

            }
        }

        @Override
        public void onPartialResults(Bundle partialResults) {

        }

        @Override
        public void onEvent(int eventType, Bundle params) {

        }
    };
    /**
     * Adds the panel window with its own params; unlike onSingleTapConfirmed, it does not remove
     * the head window.
     */
    public void showWindow() {
        windowManager.addView(optionLayout, paramsOpt);
    }
    /**
     * Delegates to speedMemo, which holds the shown speed, the fix and the entries.
     */
    public void resetSpeedMemo(){
        speedMemo.resetAll();
    }
    /**
     * The recipient comes from the mailDest preference (empty by default) and the subject from the
     * subject preference (mailSubj resource by default). The mailBody text is included when
     * showBody is false or unset; when it is true the message starts empty.
     */
    public void shareData(){
        SharedPreferences myPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        String to = myPref.getString("mailDest","");
        String subject = myPref.getString("subject", (String)getText(R.string.mailSubj));
        String message;
        if(!myPref.getBoolean("showBody", false)){
            message = getText(R.string.mailBody)+"\r\n"+"\n";
        } else {
            message = "";
        }
        // The wrapper has fixed placeholder username, city, street and state values; only the
        // numbers array holds real data.
        String strJSON = "{\"WazeUsername\":\"username\",\"memos\":[],\"states\":[{\"cities\":[{\"cityname\":\"citta\",\"streets\":[{\"numbers\":[";
        // Every entry is followed by a comma, and the substring below drops the last one. Example:
        // entries A and B give "numbers":[A,B]. This needs at least one entry, which is why the
        // callers in this class check getSpeedJsonSize first.
        for (int j = 0; j < speedMemo.getSpeedJsonSize(); j++)
            strJSON += speedMemo.getSpeedJSON(j)+",";
        strJSON = strJSON.substring(0, strJSON.length() -1) + "],\"streetname\":\"Via tal de tali\"}]}],\"statecode\":\"IT\"}]";
        // This final brace closes the outermost object opened at the start of strJSON.
        strJSON += "}";
        // qui compongo il messaggio con il JSON dei dati raccolti
        message += "\r\n"+"\n"+strJSON;
        Intent email = new Intent(Intent.ACTION_SEND);
        email.putExtra(Intent.EXTRA_EMAIL, new String[]{ to});
        email.putExtra(Intent.EXTRA_SUBJECT, subject);
        email.putExtra(Intent.EXTRA_TEXT, message);
        //need this to prompts email client only
        email.setType("message/rfc822");
        // The chooser lets the user pick the mail app. NEW_TASK is needed because the start comes
        // from a Service context.
        Intent shareIntent = Intent.createChooser(email, getText(R.string.mailClient));
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(shareIntent);
    }
    /**
     * True only when there is an active network and it is both available and connected. No active
     * network (null) gives false.
     */
    public boolean isConnected(){
        ConnectivityManager checkConn = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = checkConn.getActiveNetworkInfo();
        if(net != null && net.isAvailable() && net.isConnected())
            return true;
        else
            return false;
    }
}
