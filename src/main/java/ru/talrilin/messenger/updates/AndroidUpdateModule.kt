/*
 * Exposes the shared update logic of BaseAndroidUpdateModule to JavaScript, and supplies the
 * pieces it needs: DIRECT as primary source and three store clients. Each client sends download
 * progress through reportProgress. The Play and RuStore clients also send outcomes through
 * reportResult, tagged with their own source. Every React method only forwards to the base
 * implementation.
 */
package ru.talrilin.messenger.updates

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.module.annotations.ReactModule

/**
 * Android update bridge wiring the direct, Play and RuStore update sources;
 * the React methods delegate to [BaseAndroidUpdateModule].
 */
@ReactModule(name = "AndroidUpdateModule")
class AndroidUpdateModule(context: ReactApplicationContext) :
    BaseAndroidUpdateModule(context) {

    override val primarySource = UpdateSource.DIRECT

    /**
     * Built once per module instance; DirectUpdateClient gets no result callback, so only Play and
     * RuStore outcomes reach reportResult.
     */
    override val clients: List<StoreUpdateClient> = listOf(
        DirectUpdateClient(context) { progress, downloaded -> reportProgress(progress, downloaded) },
        PlayStoreUpdateClient(
            context,
            { progress, downloaded -> reportProgress(progress, downloaded) },
            { result -> reportResult(UpdateSource.PLAY, result) },
        ),
        RuStoreUpdateClient(
            context,
            { progress, downloaded -> reportProgress(progress, downloaded) },
            { result -> reportResult(UpdateSource.RUSTORE, result) },
        ),
    )

    @ReactMethod
    override fun getState(promise: Promise) {
        super.getState(promise)
    }

    @ReactMethod
    override fun checkForUpdate(promise: Promise) {
        super.checkForUpdate(promise)
    }

    @ReactMethod
    override fun checkAllSources(promise: Promise) {
        super.checkAllSources(promise)
    }

    @ReactMethod
    override fun listAvailableSources(promise: Promise) {
        super.listAvailableSources(promise)
    }

    @ReactMethod
    override fun selectUpdateSource(sourceName: String, promise: Promise) {
        super.selectUpdateSource(sourceName, promise)
    }

    @ReactMethod
    override fun beginUpdate(options: ReadableMap?, promise: Promise) {
        super.beginUpdate(options, promise)
    }

    @ReactMethod
    override fun completeUpdate(promise: Promise) {
        super.completeUpdate(promise)
    }

    @ReactMethod
    override fun openUpdateSettings(promise: Promise) {
        super.openUpdateSettings(promise)
    }

    /**
     * addListener and removeListeners are the pair that JavaScript's NativeEventEmitter calls when
     * subscribing and unsubscribing.
     */
    @ReactMethod
    override fun addListener(eventName: String) {
        super.addListener(eventName)
    }

    @ReactMethod
    override fun removeListeners(count: Int) {
        super.removeListeners(count)
    }
}
