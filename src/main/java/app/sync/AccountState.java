/*
 * States of a sync account; SyncPrefs stores the constant's name and defaults to NEW.
 */
package app.sync;

public enum AccountState {
    NEW, SIGNED_IN, SIGNED_OUT, REVOKED
}
