/*
 * Exercises ad handling against the server replacement that MenuFixture builds. Ads are parsed
 * from JSON, routed by ad_type, placed among a section's items, sorted with failed routes last,
 * given DFP template assets, and tracked on click or when viewability tracking is switched off.
 * Each test gets a fresh fixture, and setUp backdates the last native_facebook request time so
 * that one request of that kind is allowed; tearDown stops the server. Results arrive through Rx
 * subscriptions or callbacks, and they are polled with the fixture's waitFor, which idles the main
 * looper.
 */
package flipboard.menu

import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.view.View
import com.google.android.gms.ads.formats.NativeAd
import com.google.android.gms.ads.formats.NativeCustomTemplateAd
import flipboard.json.JsonParser
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.server.AdEndpoints
import flipboard.util.ActivityClickTracker
import flipboard.util.AdTracker
import flipboard.util.NativeAdHelper
import flipboard.util.NativeAdSettings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rx.Observable

@RunWith(RobolectricTestRunner::class)
class AdTest {
    private lateinit var f: MenuFixture

    @Before
    fun setUp() {
        f = MenuFixture()
        // The last Facebook request was over a minute ago.
        NativeAdSettings.setLastFacebookAdRequestTime(SystemClock.elapsedRealtime() - 61_000)
    }

    @After
    fun tearDown() = f.server.stop()

    /**
     * Keeps the element order of the JSON array, which the sorting test relies on.
     */
    private fun ads(json: String): List<Ad> = JsonParser.fromJson(json, Array<Ad>::class.java).toList()

    /**
     * A first-party native ad with its own item. Its click value and tracking pixel are server
     * paths that the click check expects to get back.
     */
    private val firstParty = """{"ad_id": "a1", "ad_type": "native", "position": 1, "click_value": "/ads/track/click?ad=a1",
        "click_tracking_urls": ["/ads/track/pixel?ad=a1"], "item": {"id": "ad-post", "type": "post", "title": "First-party ad"}}"""

    /**
     * Subscribes without ever unsubscribing and waits, within the fixture's 5-second limit, until
     * a value arrives. It returns the first value and ignores any later ones.
     */
    private fun <T> first(observable: Observable<T>): T {
        val result = ArrayList<T>()
        observable.subscribe { result.add(it) }
        f.waitFor { result.isNotEmpty() }
        return result[0]
    }

    @Test
    fun feedAdsTakeTheirPlaceAmongTheSectionsItems() {
        // Four ads: first-party, native_facebook, DFP template and an unknown type. Three of them
        // get placed, and the unknown one is dropped.
        val feedAds = ads("""[$firstParty,
            {"ad_id": "a2", "ad_type": "native_facebook", "position": 2, "placement_id": "fb-1"},
            {"ad_id": "a3", "ad_type": "full-page-dfp", "position": 3, "dfp_unit_id": "/6499/feed", "dfp_template_id": "1000",
             "assets": [{"dfp_asset_id": "image", "hot_spots": [{"click_value": "/ads/track/dfp?ad=a3"}]}], "item": {"id": "dfp-post", "type": "post"}},
            {"ad_id": "a4", "ad_type": "native_unknown", "position": 0, "item": {"id": "unknown-post", "type": "post"}}]""")
        val items = mutableListOf(f.item("i1"), f.item("i2"), f.item("i3"))
        val placed = ArrayList<FeedItem>()
        val section = f.section("news")
        // placeAds inserts the ad items into items and calls back once for each placed ad; the
        // wait covers callbacks that come later.
        section.placeAds(feedAds, items) { placed.add(it) }
        f.waitFor { placed.size == 3 }
        // 3 story items plus 3 placed ads gives 6; the a4 entry adds nothing.
        assertEquals(6, items.size)
        assertTrue(placed.all { it.type == FeedItem.TYPE_NATIVE_AD && items.contains(it) })
        val byAd = placed.associateBy { it.flintAd!!.ad_id }
        assertEquals("First-party ad", byAd["a1"]!!.refersTo!!.title)
        // The native_facebook ad gets a title built from its placement_id: "fb-1" becomes
        // "Sponsored: fb-1".
        assertEquals("Sponsored: fb-1", byAd["a2"]!!.refersTo!!.title)
        val dfpAsset = byAd["a3"]!!.flintAd!!.assets.single()
        // The DFP hot spot's click_url is the dfp-click path followed by the unit id, so
        // "/6499/feed" gives "/ads/track/dfp-click/6499/feed".
        assertTrue(dfpAsset.drawable != null && dfpAsset.hot_spots[0].click_url == "/ads/track/dfp-click/6499/feed")
        assertTrue(items.none { it.id == "unknown-post" })
        // Tapping the first-party ad sends its click value and click-tracking URL to the server.
        ActivityClickTracker.handleClick(byAd["a1"]!!, section, f.activity, "feed")
        // tracked collects every tracking path that the server replacement receives.
        val tracked = AdEndpoints.of(f.server).tracked
        f.waitFor { tracked.size == 2 }
        assertEquals(setOf("/ads/track/click?ad=a1", "/ads/track/pixel?ad=a1"), tracked.toSet())
    }

    @Test
    fun failedRoutesBecomeNoAdEntriesThatSortLast() {
        // The first-party ad comes out first even though it is listed last.
        val picked = first(NativeAdHelper.sortAds(ads("""[{"ad_id": "a4", "ad_type": "native_unknown"},
            {"ad_id": "a2", "ad_type": "native_facebook"}, $firstParty]""")))
        assertEquals("a1", picked.ad_id)
        // The Facebook request above counts: another one within the minute is refused.
        assertTrue(first(NativeAdHelper.sortAds(ads("""[{"ad_id": "a5", "ad_type": "native_facebook", "placement_id": "fb-2"}]"""))).isNoAd())
        // A DFP ad on its own also yields a no-ad entry here.
        assertTrue(first(NativeAdHelper.sortAds(ads("""[{"ad_id": "a6", "ad_type": "full-page-dfp", "dfp_unit_id": "/6499/feed"}]"""))).isNoAd())
    }

    /**
     * A minimal template ad. It gives the text "/click" only for the click_url asset and an image
     * only for names found in images; every other lookup returns null.
     */
    private fun template(images: Map<String, Drawable>) = object : NativeCustomTemplateAd {
        override fun getText(assetName: String) = if (assetName == "click_url") "/click" else null
        override fun getImage(assetName: String): NativeAd.Image? = images[assetName]?.let { drawable ->
            object : NativeAd.Image() {
                override fun getDrawable() = drawable
            }
        }
    }

    @Test
    fun dfpAssetsTakeTheTemplateImagesOrTheFullSizeImage() {
        val json = """[{"assets": [{"dfp_asset_id": "top", "hot_spots": [{}]},
            {"dfp_asset_id": "bottom", "hot_spots": [{"click_value": "v2"}]}]}]"""
        val withImage = ads(json)[0]
        val dfpAd = template(mapOf("top" to GradientDrawable()))
        NativeAdHelper.attachDfpAssets(dfpAd, withImage)
        // An asset with no template image is dropped, and a hot spot with no click_value takes the
        // template's click_url text.
        assertEquals(listOf("top"), withImage.assets.map { it.dfp_asset_id })
        assertEquals("/click", withImage.assets[0].hot_spots[0].click_url)
        assertSame(dfpAd, withImage.dfpAd)

        // setSize gives the drawable an intrinsic size of 300×200.
        val fullSize = GradientDrawable().apply { setSize(300, 200) }
        // With only the full-size image, the two assets collapse into one sized from that
        // drawable: width 300, height 200 and hot-spot width 300. The click_value "v2" from the
        // second asset is kept.
        val fallback = NativeAdHelper.attachDfpAssets(template(mapOf(NativeAdSettings.fullSizeImageAssetId() to fullSize)), ads(json)[0])
        val asset = fallback.assets.single()
        assertEquals(listOf(300, 200, 300), listOf(asset.width, asset.height, asset.hot_spots[0].width))
        assertEquals("v2", asset.hot_spots[0].click_value)
        assertTrue(asset.allowLetterbox && asset.drawable === fullSize)

        // With no usable image at all, the call throws IllegalArgumentException instead of
        // returning an ad without assets.
        val error = runCatching { NativeAdHelper.attachDfpAssets(template(emptyMap()), ads(json)[0]) }.exceptionOrNull()
        assertTrue(error is IllegalArgumentException)
    }

    @Test
    fun killedViewabilityTrackingLogsMoatKill() {
        val ad = Ad().apply { ad_id = "a9" }
        val view = View(f.activity)
        // With a non-null second argument and false as the fourth, trackAdEvent returns null and
        // logs one usage event.
        assertNull(AdTracker.trackAdEvent(view, com.c.a.a.a(), ad, false, f.section("news"), 1200L, "feed"))
        val event = f.usage.last()
        assertEquals("moat_kill", event.event_action)
        // time_spent must stay a Long (1200L) for the maps to compare equal.
        assertEquals(mapOf("target_id" to "a9", "section_id" to "news", "nav_from" to "feed", "time_spent" to 1200L), event.event_data)
        f.usage.clear()
        // A null second argument, or true as the fourth argument, logs nothing.
        AdTracker.trackAdEvent(view, null, ad, false, null, 5L, "feed")
        AdTracker.trackAdEvent(view, com.c.a.a.a(), ad, true, null, 5L, "feed")
        assertTrue(f.usage.isEmpty())
    }
}
