/*
 * Stand-in for the fitness library's ConfigClient (com.google.android.gms:play-services-fitness),
 * a host service that no registry here serves: disabling the app's access succeeds at once.
 */
package com.google.android.gms.fitness;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class ConfigClient {

    public Task<Void> disableFit() {
        return Tasks.forResult(null);
    }
}
