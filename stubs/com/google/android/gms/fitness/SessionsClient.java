/*
 * Stand-in for the fitness library's SessionsClient (com.google.android.gms:play-services-fitness),
 * a host service that no registry here serves. It sends nothing anywhere: each inserted session
 * request is kept in insertedRequests (a test reads them there) and the insert succeeds at once.
 */
package com.google.android.gms.fitness;

import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SessionsClient {

    public static final List<SessionInsertRequest> insertedRequests = new CopyOnWriteArrayList<>();

    public Task<Void> insertSession(SessionInsertRequest request) {
        insertedRequests.add(request);
        return Tasks.forResult(null);
    }
}
