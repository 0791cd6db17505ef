/*
 * Stand-in for the Play Integrity client library (its manager builder, manager, request task and
 * listeners): the real service lives in the Play Store, which no host here has. It keeps the
 * service's nonce rule and issues an unsigned token computed from the nonce and the app's package.
 */
package shared;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.Executor;

import org.json.JSONObject;

public final class IntegrityManagerBuilder {
    public final Provider clientProvider;

    public IntegrityManagerBuilder(Context context) {
        clientProvider = new Provider(context.getPackageName());
    }

    public static final class Provider {
        private final String packageName;

        Provider(String packageName) {
            this.packageName = packageName;
        }

        public Manager create() {
            return new Manager(packageName);
        }
    }

    public static final class Manager {
        private final String packageName;

        Manager(String packageName) {
            this.packageName = packageName;
        }

        /** The nonce must be URL-safe Base64 without wrapping, 16 to 500 characters. */
        public Task requestToken(IntegrityTokenRequest request) {
            String nonce = request.nonce;
            try {
                if (nonce.length() < 16 || nonce.length() > 500) {
                    throw new IllegalArgumentException("nonce length " + nonce.length() + " is outside 16..500");
                }
                Base64.getUrlDecoder().decode(nonce);
            } catch (IllegalArgumentException e) {
                // Play Integrity fails the task with an IntegrityServiceException carrying an
                // error code such as NONCE_TOO_SHORT; this stub fails it with a plain
                // IllegalArgumentException.
                return new Task(null, new IllegalArgumentException("invalid nonce: " + e.getMessage()));
            }
            String payload = "{\"nonce\":" + JSONObject.quote(nonce) + ",\"packageName\":" + JSONObject.quote(packageName) + "}";
            String token = "unsigned." + Base64.getUrlEncoder().withoutPadding().encodeToString(payload.getBytes(StandardCharsets.UTF_8));
            return new Task(new IntegrityTokenResponse(token), null);
        }
    }

    /** A request that has settled: its listeners run on their executors at once. */
    public static final class Task {
        private final Object result;
        private final Exception error;

        Task(Object result, Exception error) {
            this.result = result;
            this.error = error;
        }

        public void onSuccess(Executor executor, SuccessListener listener) {
            if (error == null) {
                executor.execute(() -> listener.onSuccess(result));
            }
        }

        public void onFailure(Executor executor, FailureListener listener) {
            if (error != null) {
                executor.execute(() -> listener.onFailure(error));
            }
        }
    }

    public interface SuccessListener {
        void onSuccess(Object response);
    }

    public interface FailureListener {
        void onFailure(Exception e);
    }
}
