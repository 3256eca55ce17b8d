/*
 * Runs a one-shot location fix. When started, the service builds a GoogleApiClient for the fused
 * location provider and connects; once connected, it requests high-accuracy updates every second.
 * The first non-null location is pushed into GeolocationRelay, after which the client is
 * disconnected and the service stops itself. The currentlyProcessingLocation flag keeps repeated
 * start commands from building another client while a run is active. Missing Play Services, a
 * denied fine-location permission or a failed connection also end the service; a failed connection
 * first broadcasts its error code locally under LOCATION_GOOGLE_API_ERROR.
 */
package com.drasalin.castrapp.data.location

import android.Manifest
import android.app.Activity
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.os.IBinder
import android.support.v4.content.ContextCompat
import android.support.v4.content.LocalBroadcastManager
import com.drasalin.castrapp.domain.model.LatLng
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.orhanobut.logger.Logger

class LocationService : Service(), GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    companion object {
        val LOCATION_GOOGLE_API_ERROR = "com.drasalin.castrapp.data.location.LocationService.LOCATION_GOOGLE_API_ERROR"
    }

    /**
     * Set on the first start command and not cleared in this class, so later start commands to the
     * same instance do nothing; a new service instance starts with it false again.
     */
    private var currentlyProcessingLocation = false
    private var googleApiClient: GoogleApiClient? = null
    private var locationRequest: LocationRequest? = null


    // Only used for services that allow clients to bind to them
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (!currentlyProcessingLocation) {
            currentlyProcessingLocation = true
            startLocationUpdates()
        }

        // If the system kills the service after onStartCommand(), don't recreate the service with a null intent
        return Service.START_NOT_STICKY
    }

    private fun startLocationUpdates() {
        // Get a reference to the apiAvailability singleton
        val googleApi = GoogleApiAvailability.getInstance()

        // Check the availability of the GooglePlayServices API
        if (googleApi.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {

            // The service itself handles connection callbacks, failures and location updates, so
            // onConnected, onConnectionFailed and onLocationChanged are all driven by this client.
            googleApiClient = GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build()

            // Don't try to connect while a connection attempt is being made
            if (googleApiClient?.isConnected != true && googleApiClient?.isConnecting != false) return

            // connect() is asynchronous, and the outcome arrives later in onConnected or
            // onConnectionFailed.
            googleApiClient?.connect()
        }else{
            Logger.e("Unable to connect to Google Play Services.")
            // Without Play Services no client is built, so stopping here ends the run with nothing
            // sent to the relay.
            stopSelf()
        }
    }

    private fun stopLocationUpdates() {
        // Only a connected client is disconnected; a null client, as on the Play Services failure
        // path, is skipped by the first check.
        if (googleApiClient!= null && googleApiClient?.isConnected!!) {
            googleApiClient?.disconnect()
        }
    }

    override fun onConnected(bundle: Bundle?) {
        // Rebuilt on every connection with a 1000 ms interval and fastest interval at
        // high-accuracy priority, so fixes can arrive about once per second.
        locationRequest = LocationRequest.create()
        locationRequest?.interval = 1000
        locationRequest?.fastestInterval = 1000
        locationRequest?.priority = LocationRequest.PRIORITY_HIGH_ACCURACY

        // Make sure the location permission has been granted
        val permissionCheck = ContextCompat.checkSelfPermission(this.applicationContext, Manifest.permission.ACCESS_FINE_LOCATION)

        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            // Updates are delivered to this service's onLocationChanged.
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this)
        } else {
            // Permission has not been granted by the user
            stopLocationUpdates()
            stopSelf()
        }
    }

    override fun onConnectionSuspended(i: Int) {
        Logger.w("GoogleApiClient connection has been suspended. Code: $i")
    }

    override fun onConnectionFailed(connectionResult: ConnectionResult) {
        Logger.w("GoogleApiClient connection has failed. Result: $connectionResult")

        // Receivers of this local broadcast read the Play Services error code from the resultValue
        // extra; resultCode is always RESULT_OK here.
        val errorIntent = Intent(LOCATION_GOOGLE_API_ERROR)
        errorIntent.putExtra("resultCode", Activity.RESULT_OK)
        errorIntent.putExtra("resultValue", connectionResult.errorCode)
        LocalBroadcastManager.getInstance(this).sendBroadcast(errorIntent)

        stopLocationUpdates()
        stopSelf()
    }

    /**
     * Null locations are ignored and leave updates running; the first non-null one ends the run.
     */
    override fun onLocationChanged(location: Location?) {
        if (location != null) {
            if(location.accuracy < 500f){

            }

            // The location is sent whatever its accuracy, converted to the app's LatLng.
            GeolocationRelay.get().send(LatLng(lat = location.latitude, lng = location.longitude))

            // Disconnecting ends the fused updates before the service stops, so the run ends after
            // this fix.
            stopLocationUpdates()
            stopSelf()
        }
    }
}
