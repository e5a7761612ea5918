// Stand-in for Google Play services' Tasks API (play-services-tasks), as the fused location stand-in
// returns it: the Play services app is not on these machines, so every task here completes at once.
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
