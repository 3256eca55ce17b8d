/*
 * Robolectric tests that inflate the app's layouts in an AppTheme context, or build components
 * from hand-made attribute sets, and check what each custom view shows. The helpers do the setup:
 * inflate gives a root layout params from a throwaway FrameLayout without attaching it, attrs
 * builds AttributeSets from attribute/value pairs, and idle runs the work already queued on the
 * main looper. Each test drives a component through its public setters or listeners. It then
 * asserts visibility, text, colour, enabled state or emitted events.
 */
package com.drasalin.castrapp.rules

import android.graphics.Color
import android.os.Looper
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.widget.CardView
import android.util.AttributeSet
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.drasalin.castrapp.R
import com.drasalin.castrapp.data.user.UserProfileDTO
import com.drasalin.castrapp.domain.model.channel.Channel
import com.drasalin.castrapp.domain.model.channel.Role
import com.drasalin.castrapp.domain.model.embed.Embed
import com.drasalin.castrapp.domain.model.embed.EmbedProvider
import com.drasalin.castrapp.domain.model.media.Media
import com.drasalin.castrapp.domain.model.media.MediaMetadata
import com.drasalin.castrapp.domain.model.message.Author
import com.drasalin.castrapp.domain.model.message.MagicWord
import com.drasalin.castrapp.domain.model.message.Message
import com.drasalin.castrapp.domain.model.message.MessageContent
import com.drasalin.castrapp.domain.model.message.MessageMetadata
import com.drasalin.castrapp.ui.components.DrasalinProfilePic
import com.drasalin.castrapp.ui.components.buttons.DrasalinDividerButton
import com.drasalin.castrapp.ui.components.buttons.DrasalinImageButton
import com.drasalin.castrapp.ui.components.cards.DrasalinFormCard
import com.drasalin.castrapp.ui.components.cards.DrasalinMultipleChoiceCard
import com.drasalin.castrapp.ui.components.cards.DrasalinTextInputCard
import com.drasalin.castrapp.ui.components.cards.DrasalinTextInputViewState
import com.drasalin.castrapp.ui.components.channel.ChannelCardContent
import com.drasalin.castrapp.ui.components.channel.ChannelCardContentSmall
import com.drasalin.castrapp.ui.components.channel.ChannelFeedCardContent
import com.drasalin.castrapp.ui.components.input.DrasalinMessageInput
import com.drasalin.castrapp.ui.components.input.MagicWordListView
import com.drasalin.castrapp.ui.components.message.DrasalinMessageCard
import com.drasalin.castrapp.ui.components.message.UserMessageHeader
import com.drasalin.castrapp.ui.components.message.content.MessageContentEmbed
import com.drasalin.castrapp.ui.components.message.content.MessageContentMedia
import com.drasalin.castrapp.ui.components.search.DrasalinSearchBar
import com.drasalin.castrapp.ui.components.toolbar.DrasalinToolbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** ui/components inflated from the app's layouts (or from attribute sets no layout has) and the rules they apply. */
@RunWith(RobolectricTestRunner::class)
class ComponentRulesTest {

    /**
     * Theme attributes referenced by the layouts resolve only through a themed context, so every
     * view here is built from this wrapper.
     */
    private val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)
    private val res = context.resources

    /**
     * The parent is passed with attachToRoot false, so the root gets layout params of the parent's
     * type but is not added to it.
     */
    private fun inflate(layout: Int): View = LayoutInflater.from(context).inflate(layout, FrameLayout(context), false)
    /**
     * The !! makes a missing id fail right at the lookup instead of at a later use.
     */
    private fun <T : View> View.find(id: Int): T = findViewById<T>(id)!!
    private fun attrs(vararg pairs: Pair<Int, String>): AttributeSet =
            Robolectric.buildAttributeSet().apply { pairs.forEach { addAttribute(it.first, it.second) } }.build()
    /**
     * Runs tasks due now on the paused main looper without moving its clock. Posted text watchers
     * and similar callbacks have run by the next assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun shown(v: View) = v.visibility == View.VISIBLE

    @Test
    fun everyLayoutInflates() {
        // A <merge> root goes into the view type of the component that inflates it.
        val frameMerges = setOf("component_drasalin_message_input", "component_drasalin_profile_pic",
                "component_drasalin_search_bar", "component_user_message_header")
        // The relative path resolves against the working directory, so the tests must run from the
        // module folder. The count is pinned at 71, so adding or removing a layout fails this test
        // until the number changes.
        val names = File("src/main/res/layout").list()!!.map { it.removeSuffix(".xml") }.sorted()
        assertEquals(71, names.size)
        val failed = names.filter { name ->
            val id = res.getIdentifier(name, "layout", context.packageName)
            val parser = res.getLayout(id)
            // Skips START_DOCUMENT and any other events until the root element, whose tag name
            // decides how the layout is inflated.
            while (parser.next() != org.xmlpull.v1.XmlPullParser.START_TAG) Unit
            try {
                if (parser.name == "merge") {
                    // A merge root cannot be inflated alone. It needs a real parent and
                    // attachToRoot true, and layouts not listed in frameMerges go into a
                    // LinearLayout.
                    val parent: ViewGroup = if (name in frameMerges) FrameLayout(context) else LinearLayout(context)
                    LayoutInflater.from(context).inflate(id, parent, true)
                    // A merge that adds no children is counted as a failure.
                    parent.childCount == 0
                } else inflate(id) == null
            } catch (e: Exception) {
                e.printStackTrace()
                // Any exception is printed and counted as a failure, so every broken layout is
                // listed in one assertion rather than only the first.
                true
            }
        }
        assertEquals(emptyList<String>(), failed)
    }

    @Test
    fun textInputCardCountsCharactersLeftAndShowsItsStates() {
        val card = inflate(R.layout.controller_channel_settings).find<DrasalinTextInputCard>(R.id.channel_settings_card_name)
        assertEquals(res.getString(R.string.controller_channel_settings_name_label), card.inputCardLabel.text.toString())
        assertEquals(res.getString(R.string.controller_channel_settings_name_placeholder), card.inputCardField.hint.toString())
        // The name card starts at 40 characters left, taken from its layout's maximum.
        assertEquals("40", card.inputCardCount.text.toString())
        // 45 characters over a maximum of 40 gives 40 - 45 = -5, shown in red. idle lets the text
        // change handler run first.
        card.setInputText("a".repeat(45))
        idle()
        assertEquals("-5" to res.getColor(R.color.red), card.inputCardCount.text.toString() to card.inputCardCount.currentTextColor)
        card.setInputText("a".repeat(40))
        idle()
        // Exactly at the maximum shows 0 in white, so the boundary itself is not over the limit.
        assertEquals("0" to res.getColor(R.color.white), card.inputCardCount.text.toString() to card.inputCardCount.currentTextColor)
        assertEquals("a".repeat(40), card.text)
        // Checking shows the loader. Both CheckError and Ok hide it again.
        card.render(DrasalinTextInputViewState.Checking)
        assertTrue(shown(card.inputCardLoader))
        card.render(DrasalinTextInputViewState.CheckError(R.string.error_channel_name_empty))
        assertTrue(!shown(card.inputCardLoader))
        card.render(DrasalinTextInputViewState.Checking)
        card.render(DrasalinTextInputViewState.Ok)
        assertTrue(!shown(card.inputCardLoader))
        card.setErrorText("Le nom est trop long")
        assertTrue(shown(card.inputCardError) && card.inputCardError.text == "Le nom est trop long")
        card.unsetErrorText()
        assertTrue(!shown(card.inputCardError))
        // Without a maximum, 255 characters are allowed.
        val plain = DrasalinTextInputCard(context, attrs(R.attr.inputCardLabel to "Nom", R.attr.inputCardPlaceholder to "Ton nom"))
        assertEquals("255", plain.inputCardCount.text.toString())
    }

    @Test
    fun cardsBuildTheirHeaderAndFollowTheEnabledState() {
        // A form card puts a column inside itself. The column's first child is the header row, and
        // the row's first child is the title.
        val root = inflate(R.layout.controller_profile_settings_notifications)
        val form = root.find<DrasalinFormCard>(R.id.controller_profile_settings_notifications_chat_group)
        val column = form.getChildAt(0) as LinearLayout
        val title = (column.getChildAt(0) as ViewGroup).getChildAt(0) as TextView
        assertEquals(res.getString(R.string.controller_profile_settings_notifications_chat_title), title.text.toString())
        assertEquals(res.getColor(R.color.drasalin), title.currentTextColor)
        // The layout's own children come after the header.
        assertEquals(R.id.controller_profile_settings_notifications_chat_private_message, column.getChildAt(1).id)
        form.setFormEnabled(false)
        // Disabling the form disables every child after the header and greys the title. Enabling
        // restores both.
        assertTrue((1 until column.childCount).none { column.getChildAt(it).isEnabled })
        assertEquals(res.getColor(R.color.disabled), title.currentTextColor)
        form.setFormEnabled(true)
        assertTrue((1 until column.childCount).all { column.getChildAt(it).isEnabled })
        assertEquals(res.getColor(R.color.drasalin), title.currentTextColor)
        // Built from attributes alone: the description becomes the header's second text, and the
        // hex colour is applied to the title.
        val described = DrasalinFormCard(context, attrs(R.attr.formCardTitle to "Titre", R.attr.formCardDescription to "Détails",
                R.attr.formCardColor to "#FF0000"))
        val head = (described.getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup
        assertEquals(listOf("Titre", "Détails"), (0..1).map { (head.getChildAt(it) as TextView).text.toString() })
        assertEquals(Color.RED, (head.getChildAt(0) as TextView).currentTextColor)

        val choice = DrasalinMultipleChoiceCard(context, attrs(R.attr.multipleChoiceTitle to "Rythme",
                R.attr.multipleChoiceNonMandatoryText to "Facultatif"))
        assertEquals("Rythme", choice.title.text.toString())
        assertTrue(shown(choice.nonMandatoryText) && choice.nonMandatoryText.text == "Facultatif")
        // The multiple choice card places its inflated layout inside selectionContainer.
        assertEquals(choice.selectionContainer, choice.inflatedLayout.parent)
        // Without a non-mandatory text attribute, that label stays hidden.
        assertTrue(!shown(DrasalinMultipleChoiceCard(context, attrs(R.attr.multipleChoiceTitle to "Rythme")).nonMandatoryText))
    }

    @Test
    fun buttonsTakeTextAndBordersFromTheirAttributes() {
        val chat = inflate(R.layout.controller_dialog_message).find<DrasalinDividerButton>(R.id.controller_dialog_message_button_chat)
        assertEquals(res.getString(R.string.controller_dialog_message_button_chat),
                chat.find<TextView>(R.id.component_drasalin_button_divider_text).text.toString())
        // The divider button shows both borders unless an attribute hides one.
        assertTrue(shown(chat.find(R.id.component_drasalin_button_divider_top)) && shown(chat.find(R.id.component_drasalin_button_divider_bottom)))
        val bottomOnly = DrasalinDividerButton(context, attrs(R.attr.dividerButtonText to "Bloquer", R.attr.dividerButtonHideTopBorder to "true"))
        assertTrue(!shown(bottomOnly.find(R.id.component_drasalin_button_divider_top)) && shown(bottomOnly.find(R.id.component_drasalin_button_divider_bottom)))

        val name = inflate(R.layout.controller_profile).find<DrasalinImageButton>(R.id.profile_button_change_name)
        assertEquals(res.getString(R.string.controller_profile_button_change_name),
                name.find<TextView>(R.id.drasalin_image_button_text).text.toString())
        // The image button's card background comes from drasalin_background.
        assertEquals(res.getColor(R.color.drasalin_background), name.cardBackgroundColor.defaultColor)
    }

    @Test
    fun pictureAndChannelCardsShowWhatTheyAreGiven() {
        val pic = DrasalinProfilePic(context, null)
        val placeholder = pic.find<View>(R.id.component_drasalin_profile_pic_card_view)
        val image = pic.find<View>(R.id.component_drasalin_profile_pic_image_view)
        // A null picture shows the coloured placeholder card and hides the image.
        pic.setPicture(null, Color.BLUE)
        assertTrue(shown(placeholder) && !shown(image))
        pic.setPicture("file:///photo.jpg", Color.BLUE)
        // Calling setColor after a picture is set does not bring the placeholder back.
        pic.setColor(Color.RED)
        assertTrue(!shown(placeholder) && shown(image))

        val feed = inflate(R.layout.item_discovery_channel).find<ChannelFeedCardContent>(R.id.item_discovery_channel_content)
        val unseen = feed.find<View>(R.id.component_channel_feed_card_content_unseen_card)
        val count = feed.find<TextView>(R.id.component_channel_feed_card_content_unseen_count)
        // Counts above 99 show as "99+", and zero hides the unseen card. A hidden card is recorded
        // as null: 150 gives "99+", 42 gives "42", 0 gives null.
        val shownCounts = listOf(150L, 42L, 0L).map { feed.setUnseenMessagesCount(it); if (shown(unseen)) count.text.toString() else null }
        assertEquals(listOf("99+", "42", null), shownCounts)
        val desc = feed.find<TextView>(R.id.component_channel_feed_card_content_desc)
        // A whitespace-only description hides the field like an empty one.
        feed.setDescription("  ")
        assertTrue(!shown(desc))
        feed.setDescription("Pour les pêcheurs")
        assertTrue(shown(desc) && desc.text == "Pour les pêcheurs")
        val mine = feed.find<TextView>(R.id.component_channel_feed_card_content_auth_message_count)
        // When the user has no messages in the channel, their count is hidden. Three shows "3".
        feed.setAuthStats(UserProfileDTO("Moi", 1), 0)
        assertTrue(!shown(mine))
        feed.setAuthStats(UserProfileDTO("Moi", 1), 3)
        assertTrue(shown(mine) && mine.text == "3")

        val channel = Channel("c1", "Pêche", 12, null)
        feed.setChannel(channel)
        val name = feed.find<TextView>(R.id.component_channel_feed_card_content_name)
        // The colour index wraps around the ten user colours.
        assertEquals("Pêche" to res.obtainTypedArray(R.array.user_colors).getColor(2, 0), name.text.toString() to name.currentTextColor)
        val small = inflate(R.layout.item_channel_search_result).find<ChannelCardContentSmall>(R.id.item_search_result)
        small.setChannel(channel)
        assertEquals("Pêche", small.find<TextView>(R.id.component_channel_card_content_small_name).text.toString())
        val full = ChannelCardContent(context, null)
        // Binding a channel with a description and then one without clears the old text instead of
        // keeping it.
        full.setChannel(channel.copy(description = "Avant"))
        full.setChannel(channel)
        assertEquals("", full.find<TextView>(R.id.component_channel_card_content_desc).text.toString())
    }

    @Test
    fun messageViewsFollowTheMessage() {
        val item = inflate(R.layout.item_message_user)
        val header = item.find<UserMessageHeader>(R.id.item_message_user_header)
        val author = header.find<TextView>(R.id.component_user_message_header_author)
        val role = header.find<TextView>(R.id.component_user_message_header_role)
        val tag = header.find<TextView>(R.id.component_user_message_header_tag)
        val msg = Message.UserMessage("m1", 0, Author("bob", "Bob", 1, null, Role.Admin), MessageContent.JokeContent("Ha"))
        // A blocked author's name gets " (bloqué)" and turns light grey. Joke content shows the
        // #BLAGUE tag, and the distance argument is shown as given.
        header.setHeader(msg.copy(md = MessageMetadata(isBlocked = true)), "120m")
        assertEquals(listOf("Bob (bloqué)", res.getString(R.string.user_role_admin), "#BLAGUE", "120m"),
                listOf(author, role, tag, header.find<TextView>(R.id.component_user_message_header_distance)).map { it.text.toString() })
        assertEquals(res.getColor(R.color.light_gray), author.currentTextColor)
        // A Member role hides the role label and its delimiter. An own message aligns the header
        // row to the end.
        header.setHeader(msg.copy(author = msg.author.copy(role = Role.Member), content = MessageContent.TextContent("Salut"),
                md = MessageMetadata(isOwnMessage = true)))
        assertTrue(!shown(role) && !shown(header.find(R.id.component_user_message_header_delimiter)))
        // The mask keeps only the horizontal gravity bits, so any vertical gravity does not affect
        // the comparison.
        assertEquals(Gravity.END, header.find<LinearLayout>(R.id.component_user_message_header_layout).gravity and Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK)

        // Landscape, portrait and square pictures get 2:3, 3:2 and 1:1 boxes 60 % of the screen wide.
        val width = res.displayMetrics.widthPixels * 60 / 100
        // On a 1000 px wide screen the box is 600 px wide, so the expected heights are 400, 900
        // and 600. The 100x105 picture is close enough to square to get 1:1.
        val heights = listOf(MediaMetadata(width = 300, height = 100), MediaMetadata(width = 100, height = 300), MediaMetadata(width = 100, height = 105))
                .map { md ->
                    val media = MessageContentMedia(context, null)
                    media.bindContent(MessageContent.MediaContent(Media("file:///p.jpg", md), null))
                    // With a null caption, the media view hides its text.
                    assertTrue(!shown(media.mTextView))
                    media.mImageView.layoutParams.height
                }
        // Expected heights are computed in doubles and truncated by toInt.
        assertEquals(listOf((width * 2.0 / 3.0).toInt(), (width * 3.0 / 2.0).toInt(), width), heights)

        // An embed shows only the parts it has; "undefined" is no description.
        val embed = MessageContentEmbed(context, null)
        embed.bindContent(MessageContent.EmbedContent(Embed(title = "Vidéo", description = "undefined", provider = EmbedProvider("youtube"))))
        // The order is text, title, description, thumbnail. Only the title is present and not
        // "undefined", so only it is shown.
        assertEquals(listOf(false, true, false, false), listOf(R.id.component_message_content_embed_text, R.id.component_message_content_embed_title,
                R.id.component_message_content_embed_desc, R.id.component_message_content_embed_thumbnail).map { shown(embed.find(it)) })
        // The provider key is capitalised for the site name.
        assertEquals("Youtube", embed.find<TextView>(R.id.component_message_content_embed_site_name).text.toString())

        // A short tap is a touch; holding 600 ms is a press until the finger lifts.
        val card = item.find<DrasalinMessageCard>(R.id.item_message_user_card)
        val events = ArrayList<String>()
        card.drasalinCardTouchListener = { events.add("touch") }
        card.drasalinCardPressListener = object : DrasalinMessageCard.OnPressHandler {
            override fun onPress() { events.add("press") }
            override fun onStop() { events.add("stop") }
        }
        // Every event is at (0, 0) with zero times. Only the action differs.
        fun touch(action: Int) = card.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0f, 0f, 0))
        touch(MotionEvent.ACTION_DOWN)
        // 300 ms is below the 600 ms press delay, so this release counts as a touch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        touch(MotionEvent.ACTION_UP)
        touch(MotionEvent.ACTION_DOWN)
        // Waiting the full 600 ms lets the press fire while the finger is down. The release that
        // follows reports stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        touch(MotionEvent.ACTION_UP)
        // Runs anything the last release posted, so the event list is complete.
        idle()
        assertEquals(listOf("touch", "press", "stop"), events)
    }

    @Test
    fun inputsSwitchTheirButtonsAndReportActions() {
        val input = DrasalinMessageInput(context, null)
        val send = input.find<View>(R.id.component_drasalin_message_input_button_send)
        val attach = input.find<View>(R.id.component_drasalin_message_input_button_attachment)
        // The send and attachment buttons swap: each state shows one of them enabled and the other
        // hidden and disabled.
        input.setSendButtonEnabled(true)
        // The first entry needs send both shown and enabled. The second is false only if
        // attachment is neither.
        assertEquals(listOf(true, false), listOf(shown(send) && send.isEnabled, shown(attach) || attach.isEnabled))
        input.setSendButtonEnabled(false)
        assertEquals(listOf(false, true), listOf(shown(send) || send.isEnabled, shown(attach) && attach.isEnabled))
        input.setText("Salut")
        assertEquals("Salut", input.getText())

        val words = MagicWordListView(context, null)
        val clicked = ArrayList<MagicWord>()
        // Both click streams feed one list, so the test checks what the two produce together.
        words.getMagicWordsClicks().subscribe { clicked.add(it) }
        words.getMagicWordsAtClicks().subscribe { clicked.add(it) }
        val at = MagicWord.At(Author("bob", "Bob", 1))
        words.setMagicWords(listOf(MagicWord.Joke, at, MagicWord.SpeedClick))
        // Children are read only after an exact measure and layout pass at 1000x2000.
        words.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        words.layout(0, 0, 1000, 2000)
        val cards = (0 until words.childCount).map { words.getChildAt(it) as CardView }
        assertEquals(setOf(res.getString(R.string.magic_word_joke_name), "Bob", res.getString(R.string.magic_word_speedclick_name)),
                cards.map { it.find<TextView>(R.id.item_magic_word_name).text.toString() }.toSet())
        cards.forEach { it.performClick() }
        // All three cards are clicked, but only Joke and the At word reach the click streams.
        assertEquals(setOf(MagicWord.Joke, at), clicked.toSet())

        // The toolbar's home icons switch the pager's pages.
        val toolbar = inflate(R.layout.activity_main).find<DrasalinToolbar>(R.id.activity_main_toolbar)
        // A three-page pager starting on the middle page.
        val pager = ViewPager(context)
        pager.adapter = object : PagerAdapter() {
            override fun getCount() = 3
            override fun isViewFromObject(view: View, item: Any) = view === item
            override fun instantiateItem(container: ViewGroup, position: Int): Any = View(context).also { container.addView(it) }
            override fun destroyItem(container: ViewGroup, position: Int, item: Any) = container.removeView(item as View)
        }
        pager.currentItem = 1
        toolbar.setPager(pager)
        // The end, start and center icons select pages 2, 0 and 1.
        val pages = listOf(R.id.component_toolbar_home_icon_end, R.id.component_toolbar_home_icon_start, R.id.component_toolbar_home_icon_center)
                .map { toolbar.find<View>(it).performClick(); pager.currentItem }
        assertEquals(listOf(2, 0, 1), pages)

        val bar = inflate(R.layout.controller_search).find<DrasalinSearchBar>(R.id.controller_search_bar)
        val field = bar.find<EditText>(R.id.component_drasalin_search_bar_input)
        val icons = listOf(R.id.component_drasalin_search_bar_icon_search, R.id.component_drasalin_search_bar_icon_reset,
                R.id.component_drasalin_search_bar_icon_close, R.id.component_drasalin_search_bar_loader).map { bar.find<View>(it) }
        fun visible() = icons.map(::shown)
        // While loading, only the loader shows. When not loading with text present, only the
        // search icon shows.
        bar.setState(true, "pêche")
        assertEquals(listOf(false, false, false, true), visible())
        bar.setState(false, "pêche")
        assertEquals(listOf(true, false, false, false), visible())
        val searched = ArrayList<String>()
        bar.setSearchAction { searched.add(it) }
        field.setText("pêche")
        // The search IME action passes the field's current text to the search action.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertEquals(listOf("pêche"), searched)
    }
}
