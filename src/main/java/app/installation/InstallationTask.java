/*
 * Runs installation work for InstallationManager, chosen by kind. Kinds 0 and 1 both just call
 * process(), while any other kind refreshes the stored installation. The refresh reads the
 * persisted result under the class-wide monitor and a cross-process lock, then registers the
 * installation or fetches a token outside those locks. It then saves the new result, logs the
 * change and reports either a result or an error.
 */
package app.installation;

import core.AppInstance;

import locks.ProcessLock;

import persistence.InstallationResult;

import java.io.IOException;

public final class InstallationTask implements Runnable {
    public final int kind;
    public final InstallationManager manager;

    public InstallationTask(InstallationManager installationManager, int kind) {
        this.kind = kind;
        this.manager = installationManager;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.manager.process();
                break;
            case 1:
                this.manager.process();
                break;
            default:
                InstallationManager installationManager = this.manager;
                InstallationResult current;
                synchronized (InstallationManager.LOCK) {
                    AppInstance app = installationManager.firebaseApp;
                    app.checkNotDeleted();
                    // acquire may return null; the read then runs under the in-process monitor
                    // alone, and release is skipped.
                    ProcessLock lock = ProcessLock.acquire(app.applicationContext);
                    try {
                        current = installationManager.store.read();
                    } finally {
                        if (lock != null) {
                            lock.release();
                        }
                    }
                }
                InstallationResult updated;
                try {
                    int status = current.status;
                    // Statuses 5 and 3 require registering the installation
                    if (status != 5 && status != 3) {
                        // If the validator rejects the current result, the task returns without
                        // saving anything or notifying anyone.
                        if (!installationManager.validator.isValid(current)) {
                            return;
                        }
                        updated = installationManager.generateAuthToken(current);
                    } else {
                        updated = installationManager.registerInstallation(current);
                    }
                } catch (InstallationException e2) {
                    // A failed server call is reported and nothing is saved, so the stored state
                    // stays as it was read.
                    installationManager.handleError(e2);
                    return;
                }
                // The new result is saved before any listener is notified, and the cached token is
                // refreshed only when the new status is 4.
                installationManager.saveResult(updated);
                installationManager.logStateChange(current, updated);
                if (updated.status == 4) {
                    installationManager.updateCachedToken(updated.authToken);
                }
                int updatedStatus = updated.status;
                // A new status of 5, 2 or 1 ends as an error, and every other status is delivered
                // as a result.
                if (updatedStatus == 5) {
                    installationManager.handleError(new InstallationException());
                } else if (updatedStatus != 2 && updatedStatus != 1) {
                    installationManager.handleResult(updated);
                } else {
                    installationManager.handleError(new IOException("Installation ID could not be validated with the Firebase servers (maybe it was deleted). Firebase Installations will need to create a new Installation ID and auth token. Please retry your last request."));
                }
                return;
        }
    }
}
