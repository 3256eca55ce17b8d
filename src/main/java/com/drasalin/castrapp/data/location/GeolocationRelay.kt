/*
 * Shares the latest LatLng through one process-wide BehaviorRelay. Producers call send, and each
 * new subscriber of toObservable first receives the most recent value and then any later ones.
 */
package com.drasalin.castrapp.data.location

import com.drasalin.castrapp.domain.model.LatLng
import com.jakewharton.rxrelay2.BehaviorRelay
import io.reactivex.Observable

class GeolocationRelay {
    companion object {
        private var instance : GeolocationRelay = GeolocationRelay()
        @Synchronized
        fun get() = instance
    }

    private val _bus = BehaviorRelay.create<LatLng>()

    fun send(latLng: LatLng) {
        _bus.accept(latLng)
    }

    fun toObservable() : Observable<LatLng> {
        return _bus
    }
}
