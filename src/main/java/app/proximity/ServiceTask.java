/*
 * A Runnable that runs one service task chosen at construction. Kind 0 refreshes the service's
 * content, and any other kind expires stale content. This lets one class serve both scheduled
 * jobs.
 */
package app.proximity;

import com.peltefen.cafe.ProximityBackgroundService;

public final class ServiceTask implements Runnable {
    public final int kind;
    public final ProximityBackgroundService service;

    public ServiceTask(ProximityBackgroundService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ProximityBackgroundService.refreshContent(this.service);
                break;
            default:
                ProximityBackgroundService.expireStaleContent(this.service);
                break;
        }
    }
}
