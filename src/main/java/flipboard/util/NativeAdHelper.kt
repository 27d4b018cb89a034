/*
 * Turns server ad descriptions into feed items ready for display. sortAds flattens a list of ads
 * and sends each through AdRouteFunc. AdRouteFunc loads Facebook or DFP ads asynchronously through
 * a replaying subject, or wraps an ad that is already complete, and turns any failure into
 * RouteAdItem(t). The results are sorted so no-ad entries come last, and the first one is emitted
 * on the main thread. Loaded ads are changed in place, and their item is usually replaced by a
 * TYPE_NATIVE_AD wrapper.
 */
package flipboard.util

import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.text.TextUtils
import flipboard.app.AppInfo
import flipboard.gui.section.StoryBoardUtil
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.service.AdTracker
import flipboard.toolbox.StringFormatter
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.rx.FlattenIterable
import flipboard.toolbox.subscribeOnIo
import java.io.IOException
import rx.Observable
import rx.functions.Func1
import rx.functions.Func2
import rx.subjects.ReplaySubject
import rx.subjects.SerializedSubject

object NativeAdHelper {
    /**
     * Changes the story-board item in place and returns the same ad, so AdRouteFunc can use it
     * inline in Observable.just.
     */
    fun processAdsForStoryBoards(ad: Ad): Ad {
        val item = ad.item
        if (item != null && item.isStoryBoard) {
            StoryBoardUtil.processStoryBoard(item)
        }
        return ad
    }

    fun createFacebookFeedItem(facebookAd: com.facebook.ads.NativeAd, flintAd: Ad): FeedItem {
        // Generate a synthetic post.
        val syntheticItem = FeedItem()
        // The inner post and the outer wrapper share facebookAd.id but use different prefixes, so
        // their ids never collide. For id "42" they are "synthetic-facebook-ad-post42" and
        // "ad-42".
        syntheticItem.id = "synthetic-facebook-ad-post" + facebookAd.id
        syntheticItem.type = "post"

        // copy text values over
        syntheticItem.title = if (!facebookAd.isAdLoaded) null else facebookAd.adTitle
        syntheticItem.strippedExcerptText = if (!facebookAd.isAdLoaded) null else facebookAd.adBody
        syntheticItem.authorDisplayName = if (!facebookAd.isAdLoaded) null else facebookAd.adSocialContext
        syntheticItem.callToActionText = if (!facebookAd.isAdLoaded) null else facebookAd.adCallToAction

        val adCoverImage = if (!facebookAd.isAdLoaded) null else facebookAd.adCoverImage
        val image = Image(null, adCoverImage!!.url)
        image.original_width = adCoverImage.width
        image.original_height = adCoverImage.height
        syntheticItem.canShareLink = false
        syntheticItem.canShare = false
        syntheticItem.canLike = false
        syntheticItem.canReply = false
        syntheticItem.hideCaretIcon = true

        syntheticItem.image = image
        syntheticItem.flintAd = flintAd

        // The outer TYPE_NATIVE_AD item holds the synthetic post in refersTo and keeps both the
        // Facebook ad object and the flint ad.
        val item = FeedItem()
        item.type = FeedItem.TYPE_NATIVE_AD
        item.refersTo = syntheticItem
        item.id = "ad-" + facebookAd.id
        item.facebookNativeAd = facebookAd
        item.flintAd = flintAd
        return item
    }

    internal fun loadFacebookAd(ad: Ad): Observable<Ad> {
        val facebookPlacementId = ad.placement_id
        // Create the native ad.
        var nativeAd: com.facebook.ads.NativeAd? = null
        val currentTime = SystemClock.elapsedRealtime()
        // A timestamp shared through NativeAdSettings throttles requests, using elapsedRealtime so
        // wall-clock changes don't matter. It is stored before loading, so a failed request still
        // counts. With a 60000 ms interval, a call 30000 ms after the last request skips loading,
        // and the subject errors at once.
        if (currentTime - NativeAdSettings.lastFacebookAdRequestTime() > NativeAdSettings.facebookAdRequestInterval()) {
            NativeAdSettings.setLastFacebookAdRequestTime(currentTime)
            nativeAd = com.facebook.ads.NativeAd(AppInfo.getInstance(), facebookPlacementId)
        } else {
            AdTracker.log.debug("not enough time has passed to request a native facebook ad")
        }

        // ReplaySubject keeps the result for subscribers that arrive after the listener has fired,
        // and the serialized wrapper stops calls from different threads from overlapping.
        val subject = SerializedSubject(ReplaySubject.create<Ad>())

        if (nativeAd != null) {
            val capturedNativeAd = nativeAd
            nativeAd.setAdListener(object : com.facebook.ads.AdListener {
                override fun onError(facebookAd: com.facebook.ads.Ad, error: com.facebook.ads.AdError?) {
                    subject.onError(IOException(if (error != null) StringFormatter.format("Facebook error %s (%s)", error.errorMessage, error.errorCode) else "Facebook error, error object is null"))
                }

                override fun onAdLoaded(facebookAd: com.facebook.ads.Ad) {
                    AdTracker.log.debug("native facebook ad loaded")
                    // On success the ad's item becomes the wrapper from createFacebookFeedItem,
                    // and then the same ad is emitted and the stream completes.
                    ad.item = createFacebookFeedItem(capturedNativeAd, ad)
                    subject.onNext(ad)
                    subject.onCompleted()
                }

                override fun onAdClicked(facebookAd: com.facebook.ads.Ad) {
                    // Clicks are reported with the ad's own click value and tracking URLs;
                    // impressions are not tracked here.
                    AdTracker.trackClick(ad.click_value, ad.click_tracking_urls, ad)
                    AdTracker.log.debug("native facebook ad clicked")
                }

                override fun onLoggingImpression(facebookAd: com.facebook.ads.Ad) {}
            })
            AdTracker.log.debug("requesting native facebook ad")
            nativeAd.loadAd()
        } else {
            // Reached when throttled; AdRouteFunc turns this error into RouteAdItem for the ad.
            subject.onError(RuntimeException("No Facebook native ad object"))
        }

        return subject
    }


    internal fun loadDfpAd(ad: Ad): Observable<Ad> {
        BrowserHelper.trace("NativeAdHelper:handleDFPAd")

        val subject = SerializedSubject(ReplaySubject.create<Ad>())
        // The template callback attaches assets and wraps the item before emitting. Any exception
        // there becomes an error on the subject, including the one attachDfpAssets throws when no
        // asset is usable.
        val adLoader = com.google.android.gms.ads.AdLoader.Builder(AppInfo.getInstance(), ad.dfp_unit_id)
                .forCustomTemplateAd(ad.dfp_template_id, com.google.android.gms.ads.formats.NativeCustomTemplateAd.OnCustomTemplateAdLoadedListener { nativeAd ->
                    try {
                        val attachedAd = attachDfpAssets(nativeAd, ad)
                        wrapAdItem(attachedAd)
                        subject.onNext(attachedAd)
                        subject.onCompleted()
                    } catch (exception: Exception) {
                        subject.onError(exception)
                    }
                }, DfpNoOpListener)
                .withAdListener(object : com.google.android.gms.ads.AdListener() {
                    override fun onAdFailedToLoad(errorCode: Int) {
                        AdTracker.log.debug("onAdFailedToLoad (%s)", errorCode)
                        // Load failures surface as an IOException that carries Google's integer
                        // error code.
                        subject.onError(IOException("Google error code " + errorCode))
                        subject.onCompleted()
                    }
                }).build()

        AdTracker.log.info("Loading DFP ad")
        adLoader.loadAd(com.google.android.gms.ads.doubleclick.PublisherAdRequest.Builder().build())

        return subject
    }

    /**
     * Attach the DFP drawables to the assets of the ad and keep only the assets that got one,
     * falling back to the full size image when none is left.

     * @return the ad; throws IllegalArgumentException if none of its assets are valid.
     */
    internal fun attachDfpAssets(dfpAd: com.google.android.gms.ads.formats.NativeCustomTemplateAd, ad: Ad): Ad {

        // The template's single click URL is copied into every hot spot, and it stays null when
        // the template has no click_url text.
        var clickUrl: String? = dfpAd.getText("click_url")?.toString()

        // Remembers the first non-empty hot-spot click value as a fallback for the full-size
        // image.
        var firstClickValue: String? = null

        // Try to attach each asset of the ad with its corresponding dfp asset
        for (asset in ad.assets) {
            val dfpAsset: com.google.android.gms.ads.formats.NativeAd.Image? = dfpAd.getImage(asset.dfp_asset_id)

            asset.drawable = dfpAsset?.drawable

            // Copy the click url inside each hotSpot
            for (hotSpot in asset.hot_spots) {
                hotSpot.click_url = clickUrl
                if (firstClickValue == null && !TextUtils.isEmpty(hotSpot.click_value)) {
                    firstClickValue = hotSpot.click_value
                }
            }
        }

        // Keeps, in their original order, only the assets that got a drawable. With three assets
        // where only the second has no DFP image, the first and third remain.
        ad.assets = ad.assets.fold(arrayListOf<Ad.Asset>()) { accumulator, asset ->
            if (asset.drawable != null) accumulator.add(asset)
            accumulator
        }

        // None of the assets could be attached,
        // fallback to the full size image if it's here
        if (ad.assets.isEmpty()) {
            val dfpAsset = dfpAd.getImage(NativeAdSettings.fullSizeImageAssetId())
            val fullSizeImage: Drawable? = dfpAsset?.drawable

            if (fullSizeImage != null) {
                // The fallback image becomes a single letterboxable asset whose one hot spot
                // covers the drawable's whole intrinsic size.
                val imageAsset = Ad.Asset()
                imageAsset.drawable = fullSizeImage
                imageAsset.width = fullSizeImage.intrinsicWidth
                imageAsset.height = fullSizeImage.intrinsicHeight
                imageAsset.dfp_asset_id = NativeAdSettings.fullSizeImageAssetId()
                val hotSpot = Ad.HotSpot()
                hotSpot.width = fullSizeImage.intrinsicWidth
                hotSpot.height = fullSizeImage.intrinsicHeight
                // The ad's own click value wins, and the first hot spot's value is used only when
                // the ad has none.
                hotSpot.click_value = ad.click_value ?: firstClickValue
                hotSpot.click_url = clickUrl
                imageAsset.hot_spots = listOf(hotSpot)
                imageAsset.allowLetterbox = true
                ad.assets = listOf(imageAsset)
            }
        }

        if (ad.assets.isEmpty()) throw IllegalArgumentException("None of the assets in the ad were valid")

        ad.dfpAd = dfpAd

        return ad
    }

    internal fun wrapAdItem(ad: Ad) {
        val item = ad.item
        if (item != null) {
            // Does nothing when the ad has no item. Groups set flintAd on every child but get no
            // wrapper. Video ads keep their item with only flintAd set. Any other item goes behind
            // a TYPE_NATIVE_AD wrapper with the same id, which replaces ad.item.
            item.flintAd = ad
            if (item.isGroup) {
                val groupItems = item.items
                if (groupItems != null) {
                    for (groupItem in groupItems) {
                        groupItem.flintAd = ad
                    }
                }
            } else if (!item.isVideoAd) {
                item.hideCaretIcon = true
                val wrapper = FeedItem()
                wrapper.type = FeedItem.TYPE_NATIVE_AD
                wrapper.refersTo = item
                wrapper.id = item.id
                wrapper.flintAd = ad
                ad.item = wrapper
            }
        }
    }

    /**
     * Routes each of the given ads to be handled correctly based on its type, sorts the loaded ads
     * so that "no ad" entries come last and the others keep their order, and returns the first one.

     * @param ads the ads to load
     * @return observable of the first processed ad
     */
    fun sortAds(ads: List<Ad>): Observable<Ad> {
        // flatMap routes every ad, so their loads run concurrently on the io scheduler.
        // toSortedList emits only after every routed observable finishes.
        return Observable.just<List<Ad>>(ads).compose(FlattenIterable<Ad>()).flatMap(AdRouteFunc).subscribeOnIo().observeOnMain()
                .toSortedList(Func2<Ad, Ad, Int> { ad, ad2 ->
                    if (ad.isNoAd() && !ad2.isNoAd()) {
                        1
                    } else if (!ad.isNoAd() && ad2.isNoAd()) {
                        -1
                    } else {
                        ads.indexOf(ad) - ads.indexOf(ad2)
                    }
                }).map<Ad> { it?.get(0) }
    }

    internal object AdRouteFunc : Func1<Ad, Observable<Ad>> {
        override fun call(t: Ad): Observable<Ad> {
            var observable: Observable<Ad>
            val adType = t.ad_type
            // Facebook and full-page DFP ads are fetched over the network, while valid ads that
            // are not from a third-party network only need wrapping.
            if ("native_facebook" == adType) {
                observable = loadFacebookAd(t)
            } else if ("full-page-dfp" == adType) {
                observable = loadDfpAd(t)
            } else if (t.isValid() && !t.isThirdPartyNetworkAd) {
                // Propagate the ad through FeedItem.flintAd and any other field(s)
                // that need it, such as items in a group or the wrapper's refersTo field.
                wrapAdItem(t)

                observable = Observable.just(processAdsForStoryBoards(t))
            } else {
                observable = Observable.error<Ad>(IllegalArgumentException("Unknown ad type: " + adType))
            }
            // Any branch's error, including the throttling and load failures above, is replaced by
            // one item from RouteAdItem(t), so a single bad ad doesn't end the stream in sortAds.
            return observable.onErrorReturn(RouteAdItem(t))
        }
    }

    /**
     * Custom clicks on DFP template ads are ignored; this listener exists because
     * forCustomTemplateAd takes one.
     */
    internal object DfpNoOpListener : com.google.android.gms.ads.formats.NativeCustomTemplateAd.OnCustomClickListener {
        override fun onCustomClick(ad: com.google.android.gms.ads.formats.NativeCustomTemplateAd, assetName: String) {}
    }
}
