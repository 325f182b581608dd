/*
 * Keeps one lazily created SpeechRecognizer and a listening flag, and together these answer the
 * static alive and active checks. startSpeechRecognition creates or reuses the recognizer,
 * installs a new RecognitionListener bound to the caller's listener, and starts free-form
 * recognition with partial results. onResults and onError clear the flag, stopSpeechRecognition
 * only asks for the final result, and destroySpeechRecognition frees the recognizer and clears the
 * flag. The next start after a destroy creates a fresh recognizer.
 */
package valmeMex.valmeMex.helpers;

import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.List;

import valmeMex.valmeMex.AppSheetApplication;

/**
 * Speech to text over Android's SpeechRecognizer. Used on the main thread only, as the
 * recognizer requires.
 */
public class SpeechRecognitionManager {

    /**
     * The instance is created lazily by getInstance, and the static checks treat null as meaning
     * there is no recognizer.
     */
    private static SpeechRecognitionManager instance;

    private SpeechRecognizer speechRecognizer;
    /**
     * The flag is true from startListening until onResults, onError or destroy, and
     * stopSpeechRecognition leaves it set until the final result arrives.
     */
    private boolean listening;

    public interface SpeechRecognitionListener {
        void onSpeechResult(String speechResult);

        void onPartialResult(String partialResult);

        void onSpeechFailure();
    }

    private SpeechRecognitionManager() {
    }

    public static synchronized SpeechRecognitionManager getInstance() {
        if (instance == null) {
            instance = new SpeechRecognitionManager();
        }
        return instance;
    }

    /**
     * @return whether a recognizer exists (created and not destroyed)
     */
    public static boolean isSpeechRecognitionAlive() {
        return instance != null && instance.speechRecognizer != null;
    }

    /**
     * @return whether a recognition is under way: started, and no final result or error yet
     */
    public static boolean isSpeechRecognitionActive() {
        return isSpeechRecognitionAlive() && instance.listening;
    }

    /**
     * Starts listening (cancelling a recognition under way). Partial results, then the final
     * result or a failure, reach the listener.
     */
    public void startSpeechRecognition(final SpeechRecognitionListener listener) {
        // The recognizer is created on first use and again after destroySpeechRecognition.
        if (speechRecognizer == null) {
            speechRecognizer = SpeechRecognizer.createSpeechRecognizer(AppSheetApplication.getContext());
        } else if (listening) {
            // A recognition that is under way is cancelled so the new one replaces it.
            speechRecognizer.cancel();
        }
        // Each start installs a new listener, so callbacks reach the latest caller's listener.
        speechRecognizer.setRecognitionListener(new RecognitionListener() {
            @Override
            public void onResults(Bundle results) {
                // The flag is cleared before the listener is called, so isSpeechRecognitionActive
                // is already false inside onSpeechResult.
                listening = false;
                String result = firstResult(results);
                if (result != null) {
                    listener.onSpeechResult(result);
                } else {
                    // A final result with no text counts as a failure.
                    listener.onSpeechFailure();
                }
            }

            @Override
            public void onPartialResults(Bundle partialResults) {
                String result = firstResult(partialResults);
                // Empty partial results are dropped rather than sent.
                if (result != null) {
                    listener.onPartialResult(result);
                }
            }

            @Override
            public void onError(int error) {
                Logger.logDebug("speech recognition error: " + error);
                // Any error code ends the recognition and reaches the listener as a plain failure,
                // and the code itself is only logged.
                listening = false;
                listener.onSpeechFailure();
            }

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
            public void onEvent(int eventType, Bundle params) {
            }
        });

        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        // The flag is set before startListening, so the static checks report a recognition under
        // way from this point on.
        listening = true;
        speechRecognizer.startListening(intent);
    }

    /**
     * Stops listening; the final result for what was heard still arrives.
     */
    public void stopSpeechRecognition() {
        if (speechRecognizer != null) {
            // listening stays true until onResults or onError follows.
            speechRecognizer.stopListening();
        }
    }

    /**
     * Destroys the recognizer; the next start creates a new one.
     */
    public void destroySpeechRecognition() {
        if (speechRecognizer != null) {
            speechRecognizer.destroy();
            speechRecognizer = null;
        }
        // The flag is cleared even when no recognizer existed, so isSpeechRecognitionActive turns
        // false.
        listening = false;
    }

    private static String firstResult(Bundle results) {
        // A null bundle or a missing list yields null, and otherwise the first text wins, so for
        // example the list turn left, turn lift yields turn left.
        List<String> texts = results == null ? null : results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        return texts == null || texts.isEmpty() ? null : texts.get(0);
    }
}
