/*
 * Shows caller details for an incoming call as an overlay window and can also read them aloud with
 * text-to-speech. Each start passes through onStart, which first reads display and speech settings
 * from the default shared preferences. When the intent is present, onStart promotes the service to
 * the foreground on Android 8.0+ and copies caller text and icon flags from the extras into
 * fields. Unless the application reports a dialog already shown, it then calls showToast and, if
 * speech is on, initTts, whose asynchronous callback speaks the same fields. onDestroy shuts the
 * engine down and removes any overlay still shown.
 */
package com.prirolor.greekcallerid.call;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.prirolor.greekcallerid.R;
import com.prirolor.greekcallerid.general.Global;
import com.prirolor.greekcallerid.general.ReportedPhoneChecker;

import java.util.HashMap;
import java.util.Locale;

public class FlashToastService extends Service {
    private View toastView;
    private WindowManager windowManager;
    private Runnable hideRunnable;
    private Handler handler;
    private TextToSpeech tts;
    /**
     * Set in initTts only when the ringer mode is normal; speak uses it only when tts exists,
     * which needs the same condition.
     */
    AudioManager audioManager;
    AudioManager.OnAudioFocusChangeListener focusListener;
    /**
     * Filled from preferences and intent extras at each start; the constructor gives the colors
     * their defaults until onStart overwrites them.
     */
    private String finalResult, callerName, callerAddress, callerPhone, bgColor, lineColor, textColor, font, provider;
    /**
     * Used as the y offset of the overlay window in showToast.
     */
    private Integer msgPosition;
    /**
     * Keeps its previous value when the size preference holds a string the switch in onStart does
     * not list.
     */
    private int textSize = 14;
    private ReportedPhoneChecker debugLogger;
    /**
     * Static, so it is shared by every instance in the process and the call state listener is
     * registered only on the first onCreate.
     */
    private static boolean registerPhoneListener = true;

    /**
     * Both are read from preferences at every start, and ttsReadPhone decides in the engine
     * callback whether the phone number is spoken.
     */
    private Boolean ttsEnabled = false, ttsReadPhone = false;
    /**
     * Defaults until onStart reads the preferences; the icon flags come from intent extras and
     * pick which icons the overlay shows.
     */
    private Boolean noFocusFlash = true, withCloseButton = false, matchParent = false, warningIcon = false, associationIcon = false, onlineIcon = false, offlineIcon = false;
    private String infoFlashText = "";
    private String dbUsed = "";

    /**
     * Sets the default colors before onStart replaces them with the preference values.
     */
    public FlashToastService() {
        super();
        bgColor = "#DD000000";
        lineColor = "#444444";
        textColor = "#FFFFFF";
        provider = "";
    }

    @Override
    public void onCreate() {
        // Telephony listening is registered once per process with a new CallStateListener; later
        // creations of the service skip it.
        if (registerPhoneListener) {
            TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            telephony.listen(new CallStateListener(FlashToastService.this), PhoneStateListener.LISTEN_CALL_STATE);
            registerPhoneListener = false;
        }
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service cannot be bound and works only through start requests.
        return null;
    }

    @Override
    public void onDestroy() {
        //Remove the callback
        try {
            // The handler may never have been set, so the callback is removed only when it exists.
            if (handler != null) {
                handler.removeCallbacks(hideRunnable);
            }
        } catch (Exception e) {
            Toast.makeText(this, getResources().getString(R.string.handler_error), Toast.LENGTH_LONG).show();
        }

        // tts exists only when speech was enabled and the ringer was normal, so it can still be
        // null here. It is shut down even if speech was turned off since it was made.
        if (tts != null) {
            tts.shutdown();
        }

        // A non-null windowManager means the overlay is still attached; the close button nulls it
        // after removing the view, so removal never runs twice for one view.
        if (windowManager != null) {
            windowManager.removeView(toastView);
        }
        super.onDestroy();
    }

    /**
     * Does nothing for null or empty text or when no engine exists. Otherwise it requests
     * transient audio focus on the ring stream, then speaks with QUEUE_FLUSH, which drops anything
     * still queued. The utterance id is set because completion callbacks are only reported for
     * utterances that have one.
     */
    private void speak(String text) {
        if (text != null && !text.equals("") && tts != null) {
            audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_RING, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            HashMap<String, String> myHashAlarm = new HashMap<>();
            myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "TTS");
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, myHashAlarm);
        }
    }

    /**
     * Only in normal ringer mode is a new engine made, so silent and vibrate modes leave speech
     * off for this start.
     */
    private void initTts() {
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {

            // Focus changes are ignored; the listener exists only so focus can be requested and
            // abandoned with the same object.
            focusListener = focusChange -> {
//                Do nothing
            };

            // An engine made for a previous start is shut down before the new one.
            if (tts != null) {
                tts.shutdown();
            }
            // The engine starts asynchronously; this callback runs later, after showToast has
            // already shown the overlay, and reads the caller fields set in onStart.
            tts = new TextToSpeech(FlashToastService.this, status -> {
                if (status == android.speech.tts.TextToSpeech.SUCCESS) {
                    try {
                        //Now get the current language of the device
                        Locale currentLocale = null;
                        // From Android 5.0 the language is taken from the current voice, which may
                        // be missing; older versions ask the engine for its language.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            if (tts.getVoice() != null) {
                                currentLocale = tts.getVoice().getLocale();
                            }
                        } else {
                            currentLocale = tts.getLanguage();
                        }

                        // Without a locale nothing is spoken, though the progress listener below
                        // is still set.
                        if (currentLocale != null) {
                            //Set TTS language and speak
                            tts.setLanguage(currentLocale);

                            if (ttsReadPhone) {
                                // Puts a space after each digit so each one is read on its own,
                                // for example "2101" becomes "2 1 0 1 ". No replacement adds a
                                // digit, so each digit gets exactly one space.
                                callerPhone = callerPhone.replace("0", "0 ").replace("1", "1 ").replace("2", "2 ")
                                        .replace("3", "3 ").replace("4", "4 ").replace("5", "5 ")
                                        .replace("6", "6 ").replace("7", "7 ")
                                        .replace("8", "8 ").replace("9", "9 ");
                            }

                            // A non-empty name gives "name. address." and otherwise finalResult is
                            // spoken; either form can end with the phone number.
                            if (!callerName.equals("")) {
                                if (ttsReadPhone) {
                                    speak(callerName + ". " + callerAddress + "." + getResources().getString(R.string.tts_language_the_phone_is) + " " + callerPhone + ".");
                                } else {
                                    speak(callerName + ". " + callerAddress + ".");
                                }
                            } else {
                                if (ttsReadPhone) {
                                    speak(finalResult + ". " + getResources().getString(R.string.tts_language_the_phone_is) + " " + callerPhone + ".");
                                } else {
                                    speak(finalResult);
                                }
                            }
                        }
                    } catch (IllegalArgumentException ignored) {
                    }
                }

                // Runs whatever the init status is; Android 4.0.3+ gets a TtsProgressListener,
                // older versions a completion listener that abandons audio focus.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    tts.setOnUtteranceProgressListener(new TtsProgressListener(FlashToastService.this));
                } else {
                    // Setup callback to abandon audio focus when utterance completes
                    tts.setOnUtteranceCompletedListener(utteranceId -> {
                        //Abandon audio focus
                        audioManager.abandonAudioFocus(focusListener);
                    });
                }
            });
        }
    }

    //showToast method
    private void showToast(String result) {
        // A start that arrives while the previous overlay is still shown replaces it.
        if (windowManager != null) {
            // A start that arrives while a previous overlay is still attached removes that overlay
            // before building a new one.
            windowManager.removeView(toastView);
        }
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        //Inflate the view
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // The preference decides the layout, and only the close-button layout gets a click
        // listener below.
        toastView = inflater.inflate(withCloseButton ? R.layout.toast_layout_button : R.layout.toast_layout, null);

        //Now get the layout elements
        TextView toastTextView = toastView.findViewById(R.id.tv_text);
        TextView toastInfoFlashTextView = toastView.findViewById(R.id.tv_info_flash_text);
        ImageView toastWarningIconImage = toastView.findViewById(R.id.ic_icon_warning);
        ImageView toastAssociationIconImage = toastView.findViewById(R.id.ic_icon_association);
        ImageView toastOnlineIconImage = toastView.findViewById(R.id.ic_icon_online);
        ImageView toastOfflineIconImage = toastView.findViewById(R.id.ic_icon_offline);
        TextView toastDBUsedTextView = toastView.findViewById(R.id.tv_db_used);
        TextView toastProviderTextView = toastView.findViewById(R.id.tv_provider);

        if (withCloseButton) {
            Button closeButton = toastView.findViewById(R.id.button_close);
            // Removing the view and nulling windowManager stops onDestroy and the next showToast
            // from removing the same view again.
            closeButton.setOnClickListener(v -> {
                if (windowManager != null) {
                    windowManager.removeView(toastView);
                    windowManager = null;
                }
            });
        }

        //Set the colors of the message
        try {
            RelativeLayout toastViewLayout = toastView.findViewById(R.id.toast_layout_root);
            View toastViewTopLine = toastView.findViewById(R.id.top_line);
            View toastViewBottomLine = toastView.findViewById(R.id.bottom_line);

            // All three strings are parsed before any is applied, so one invalid color string
            // throws and leaves every color at the layout default.
            int bgColorInt = Color.parseColor(bgColor);
            int lineColorInt = Color.parseColor(lineColor);
            int textColorInt = Color.parseColor(textColor);

            toastViewLayout.setBackgroundColor(bgColorInt);
            toastViewTopLine.setBackgroundColor(lineColorInt);
            toastInfoFlashTextView.setTextColor(textColorInt);
            toastTextView.setTextColor(textColorInt);
            toastViewBottomLine.setBackgroundColor(lineColorInt);
        } catch (IllegalArgumentException ignored) {
            //Exception thrown when one of the colors is not a valid color string
        }

        //Now set the text
        toastTextView.setText(result);

        //Set text size
        toastTextView.setTextSize(textSize);

        //Set text typeface
        if (!font.equals("default")) {
            // Font values other than these two leave the layout typeface unchanged.
            if (font.equals("comfortaa")) {
                Typeface myCustomFont = Typeface.createFromAsset(getAssets(), "Comfortaa-Regular.ttf");
                toastTextView.setTypeface(myCustomFont);
            } else if (font.equals("starzy")) {
                Typeface myCustomFont = Typeface.createFromAsset(getAssets(), "Starzy.ttf");
                toastTextView.setTypeface(myCustomFont);
            }
        }

        //If info flash text is not empty, add it and show it
        if (!infoFlashText.equals("")) {
            // The extra line stays hidden unless the intent supplied non-empty info text.
            toastInfoFlashTextView.setText(infoFlashText);
            toastInfoFlashTextView.setVisibility(View.VISIBLE);
        }

        //Show icons if boolean is true
        if (warningIcon) {
            // Each icon is hidden in the layout and is shown only when its intent flag is true.
            toastWarningIconImage.setVisibility(View.VISIBLE);
        }

        if (onlineIcon) {
            toastOnlineIconImage.setVisibility(View.VISIBLE);
        }

        if (offlineIcon) {
            toastOfflineIconImage.setVisibility(View.VISIBLE);
        }

        if (associationIcon) {
            toastAssociationIconImage.setVisibility(View.VISIBLE);
        }

        //Add dbUsed
        toastDBUsedTextView.setVisibility(View.VISIBLE);
        // Unlike the provider, the database label is always made visible, even when it is empty.
        toastDBUsedTextView.setText(dbUsed);

        //If provider is not empty, add it and show it
        if (!provider.equals("")) {
            // Shown only when the provider extra is non-empty.
            toastProviderTextView.setVisibility(View.VISIBLE);
            toastProviderTextView.setText(provider);
        }

        // The overlay spans the screen width when the preference asks for it and otherwise wraps
        // its content; height always wraps.
        int width = matchParent ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;

        WindowManager.LayoutParams params;

        // The overlay has x offset 0 and y offset msgPosition in all three setups. With
        // noFocusFlash it is not focusable, so key input stays with the window behind. With a
        // close button, FLAG_NOT_TOUCH_MODAL lets touches outside the overlay pass through while
        // the button still works. Otherwise only FLAG_SHOW_WHEN_LOCKED is set. Android 8.0+ needs
        // TYPE_APPLICATION_OVERLAY for app overlays, and older versions use the system overlay or
        // priority phone types.
        if (noFocusFlash) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                params = new WindowManager.LayoutParams(
                        width,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        0,
                        msgPosition,
                        //This is an important step for Android 8.0+
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.RGBA_8888);
            } else {
                params = new WindowManager.LayoutParams(
                        width,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        0,
                        msgPosition,
                        WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.RGBA_8888);
            }
        } else {
            if (withCloseButton) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    params = new WindowManager.LayoutParams(
                            width,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            0,
                            msgPosition,
                            //This is an important step for Android 8.0+
                            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                            PixelFormat.RGBA_8888);
                } else {
                    params = new WindowManager.LayoutParams(
                            width,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            0,
                            msgPosition,
                            WindowManager.LayoutParams.TYPE_PRIORITY_PHONE,
                            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                            PixelFormat.RGBA_8888);
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    params = new WindowManager.LayoutParams(
                            width,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            0,
                            msgPosition,
                            //This is an important step for Android 8.0+
                            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                            PixelFormat.RGBA_8888);
                } else {
                    params = new WindowManager.LayoutParams(
                            width,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            0,
                            msgPosition,
                            WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                            PixelFormat.RGBA_8888);
                }
            }
        }

        //Add the view to the window.
        windowManager.addView(toastView, params);
    }

    /**
     * Preferences are re-read on every start, even when the intent is null, so setting changes
     * apply to the next call.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        //Get pref_enable_tts value
        ttsEnabled = sharedPreferences.getBoolean("pref_enable_tts", false);
        ttsReadPhone = sharedPreferences.getBoolean("pref_tts_read_phone", false);
        // Stored as an int and passed as the y offset of the overlay window.
        msgPosition = sharedPreferences.getInt("MsgPosition", 0);
        // The size is stored as a string, and the switch below turns it into a number.
        String textSizeString = sharedPreferences.getString("pref_custom_msg_text_size", "14");
        bgColor = sharedPreferences.getString("pref_custom_toast_bg_color", "#DD000000");
        lineColor = sharedPreferences.getString("pref_custom_toast_line_color", "#444444");
        textColor = sharedPreferences.getString("pref_custom_toast_text_color", "#FFFFFF");
        noFocusFlash = sharedPreferences.getBoolean("pref_deprecated_no_focus_flash_message", true);
        withCloseButton = sharedPreferences.getBoolean("pref_flash_message_with_close", false);
        font = sharedPreferences.getString("font", "default");
        matchParent = sharedPreferences.getBoolean("pref_toast_match_parent", false);

        // Only the listed sizes are accepted; any other string leaves textSize as it was, which is
        // 14 on the first start.
        switch (textSizeString) {
            case "12":
                textSize = 12;
                break;
            case "14":
                textSize = 14;
                break;
            case "16":
                textSize = 16;
                break;
            case "18":
                textSize = 18;
                break;
            case "20":
                textSize = 20;
                break;
        }

        // With a null intent only the preferences are refreshed; nothing is shown or spoken.
        if (intent != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                //Also save it as a foreground service
                String channelId = "1111";
                String channelName = getResources().getString(R.string.foreground_service_channel);
                NotificationChannel serviceChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
                NotificationManager notificationManager = getSystemService(NotificationManager.class);
                notificationManager.createNotificationChannel(serviceChannel);
                Intent notificationIntent = new Intent(FlashToastService.this, FlashToastService.class);
                PendingIntent pendingIntent = PendingIntent.getActivity(FlashToastService.this, 0,
                        notificationIntent, 0);
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(FlashToastService.this, channelId);
                notificationBuilder.setContentTitle(getResources().getString(R.string.notification_service_title));
                notificationBuilder.setContentText("");
                notificationBuilder.setSmallIcon(R.drawable.ic_notification_service);
                notificationBuilder.setContentIntent(pendingIntent);
                Notification notification = notificationBuilder.build();
                startForeground(1, notification);
            }

            //DEBUG LOGGER
            debugLogger = new ReportedPhoneChecker(this);

            boolean licenceValid = ((Global) getApplicationContext()).getLicenceValid();
            if (licenceValid) {
                debugLogger.writeDebugLog(this, "CODE FTS_1: PASS");
            }

            // These extras feed both showToast and the text-to-speech callback that runs later.
            finalResult = intent.getStringExtra("THE_FINAL_RESULT");
            callerName = intent.getStringExtra("NAME");
            callerAddress = intent.getStringExtra("ADDRESS");
            callerPhone = intent.getStringExtra("PHONE");

            warningIcon = intent.getBooleanExtra("WARNING_ICON", false);
            associationIcon = intent.getBooleanExtra("ASSOCIATION_ICON", false);
            onlineIcon = intent.getBooleanExtra("ONLINE_ICON", false);
            offlineIcon = intent.getBooleanExtra("OFFLINE_ICON", false);

            infoFlashText = intent.getStringExtra("INFO_FLASH_TEXT");

            provider = intent.getStringExtra("PROVIDER");

            dbUsed = intent.getStringExtra("DB_USED");

            // When the application reports a dialog already shown, this start shows no overlay and
            // speaks nothing, though it still became a foreground service.
            if (!(((Global) getApplication()).getDialogShown())) {
                //DEBUG LOGGER
                if (licenceValid) {
                    debugLogger.writeDebugLog(this, "CODE FTS_2: PASS");
                }

                //Show the toast with the caller details
                showToast(finalResult);

                // Speech is set up only after the overlay has been added, and only when the
                // preference enables it.
                if (ttsEnabled) {
                    initTts();
                }
            }
        }
    }
}
