package pe.garravan.iqtimekeeperbranch.util;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;

import pe.garravan.iqtimekeeperbranch.networking.pojo.APIError;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * How the login, branch, user-list and photo-upload screens take a server's answer. The screen's
 * progress ends first. A 2xx response can still carry an error: only a status of "success" goes on
 * to onSuccess, any other shows the error's description and suggestion. Non-2xx responses carry the
 * same JSON shape, so their error's description, reason and suggestion are shown; Gson returns null
 * for an empty body, and that case, like a body that isn't JSON, gets a generic server error instead. Only an IOException, meaning
 * no connection, is shown to the user; other failures are only logged.
 */
public abstract class ServerAnswer<T> implements Callback<T> {

    /** Reads a field of an answer body: the answer types share no supertype. */
    public interface Field<T, R> {
        R of(T body);
    }

    public interface Alert {
        void show(String title, String message);
    }

    private final Runnable answered;
    private final Field<T, String> status;
    private final Field<T, APIError> error;
    private final Alert alert;

    protected ServerAnswer(Runnable answered, Field<T, String> status, Field<T, APIError> error, Alert alert) {
        this.answered = answered;
        this.status = status;
        this.error = error;
        this.alert = alert;
    }

    protected abstract void onSuccess(T body);

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        answered.run();
        if (response.isSuccessful()) {
            T body = response.body();
            if (status.of(body).equals("success")) {
                onSuccess(body);
            } else {
                alert.show(error.of(body).getDescription(), error.of(body).getSuggestion());
            }
        } else {
            try {
                if (response.errorBody() != null) {
                    ErrorBody errorBody = new Gson().fromJson(response.errorBody().string(), ErrorBody.class);
                    if (errorBody == null) {
                        alert.show("Error en el servidor", "Por favor, intente de nuevo más tarde.");
                    } else {
                        alert.show(errorBody.error.getDescription(),
                                errorBody.error.getReason() + " " + errorBody.error.getSuggestion());
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JsonSyntaxException e) {
                alert.show("Error en el servidor", "Por favor, intente de nuevo más tarde.");
            }
        }
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        answered.run();
        if (t instanceof IOException) {
            alert.show("No existe conexión a Internet", "Por favor, verifique el estado de conexión");
        }
        Log.d("ServerAnswer", call.toString() + " " + t.getCause() + " " + t.getLocalizedMessage());
    }

    /** Only the error of a non-2xx body is read, whatever its data holds. */
    private static class ErrorBody {
        @SerializedName("error")
        APIError error;
    }
}
