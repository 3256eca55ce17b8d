/*
 * Turns a list of MagicWord values into tappable colored cards and passes card taps on through two
 * RxRelay streams. onBindViewHolder takes the item at the given position in mValues and hands it
 * to the holder. The holder first resets the shared name and icon styling, then picks the color,
 * icon, texts and click target from the item's subtype, and applies them to the card last. Callers
 * replace mValues as a whole and must then notify the adapter, so that getItemCount and the
 * bindings stay in step. At taps go to their own relay, and every other clickable kind goes to the
 * general one.
 */
package com.drasalin.castrapp.ui.components.input

import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.drasalin.castrapp.R
import com.drasalin.castrapp.commons.utils.ColorUtil
import com.drasalin.castrapp.domain.model.message.MagicWord
import com.jakewharton.rxrelay2.PublishRelay

class MagicWordListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Emits clicks on every kind except At, which goes only to the relay below, and SpeedClick,
     * whose branch clears the listener a recycled card may hold.
     */
    val mMagicWordsClicksRelay = PublishRelay.create<MagicWord>()
    val mMagicWordsAtClicksRelay = PublishRelay.create<MagicWord.At>()
    /**
     * getItemCount reads the size of this list, so after a new list is assigned the adapter must
     * be notified before RecyclerView binds positions against it.
     */
    var mValues: List<MagicWord> = ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Passing the parent with attachToRoot false gives the card the parent's layout params
        // without attaching it, because RecyclerView attaches the view itself.
        return MagicWordViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_magic_word, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        // The cast holds because onCreateViewHolder only ever creates MagicWordViewHolder.
        val mw = mValues[position]
        (holder as MagicWordViewHolder).bindMagicWord(mw)
    }

    override fun getItemCount(): Int = mValues.size

    /**
     * It is inner so that the click listeners can reach the adapter's relays.
     */
    inner class MagicWordViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        private val mIcon: ImageView = mView.findViewById(R.id.item_magic_word_icon)
        private val mName: TextView = mView.findViewById(R.id.item_magic_word_name)
        private val mDesc: TextView = mView.findViewById(R.id.item_magic_word_desc)

        fun bindMagicWord(magicWord: MagicWord) {
            // This assumes the root of item_magic_word is a CardView; any other root throws
            // ClassCastException here.
            val card = (mView as CardView)

            // These defaults are applied if no branch below matches: the drasalin color, the white
            // drasalin icon and empty texts.
            var color = card.resources.getColor(R.color.drasalin)
            var icon = R.drawable.svg_drasalin_white
            var name = ""
            var desc = ""

            // Default theme
            mName.setTextColor(itemView.resources.getColor(R.color.white))
            mIcon.clearColorFilter()
            mDesc.visibility = View.VISIBLE


            // Try to cast as different magic words
            when (magicWord) {
                is MagicWord.At -> {
                    color = (mView as CardView).resources.getColor(R.color.colorPrimary)
                    icon = R.drawable.svg_profile_small
                    // At cards show the author's name as the title, with a fixed description
                    // string.
                    name = magicWord.author.name
                    desc = (mView as CardView).resources.getString(R.string.magic_word_at_desc)

                    // Change theme
                    mName.setTextColor(ColorUtil.getUserColor(itemView.resources, magicWord.author.color))
                    // SRC_IN keeps only the drawable's shape and fills it white.
                    mIcon.setColorFilter(itemView.resources.getColor(R.color.white), android.graphics.PorterDuff.Mode.SRC_IN)

                    // At taps are sent only to the At relay, with the typed item, so subscribers
                    // get the author without casting.
                    card.setOnClickListener { mMagicWordsAtClicksRelay.accept(magicWord) }
                }

                is MagicWord.Configure -> {
                    color = (mView as CardView).resources.getColor(R.color.colorPrimary)
                    icon = R.drawable.svg_settings_small
                    name = (mView as CardView).resources.getString(R.string.magic_word_configure_name)
                    desc = (mView as CardView).resources.getString(R.string.magic_word_configure_desc)

                    // Each branch installs its own listener, capturing this item, so a recycled
                    // card never fires with the previous item.
                    card.setOnClickListener { mMagicWordsClicksRelay.accept(magicWord) }
                }

                is MagicWord.Feedback -> {
                    color = (mView as CardView).resources.getColor(R.color.drasalin)
                    icon = R.drawable.svg_drasalin_color
                    name = (mView as CardView).resources.getString(R.string.magic_word_feedback_name)
                    desc = (mView as CardView).resources.getString(R.string.magic_word_feedback_desc)

                    card.setOnClickListener { mMagicWordsClicksRelay.accept(magicWord) }
                }

                is MagicWord.Invite -> {
                    color = (mView as CardView).resources.getColor(R.color.colorPrimary)
                    icon = R.drawable.svg_profile_small
                    name = (mView as CardView).resources.getString(R.string.magic_word_invite_name)
                    desc = (mView as CardView).resources.getString(R.string.magic_word_invite_desc)

                    card.setOnClickListener { mMagicWordsClicksRelay.accept(magicWord) }
                }

                is MagicWord.Joke -> {
                    color = (mView as CardView).resources.getColor(R.color.orange)
                    icon = R.drawable.svg_emoji_white
                    name = (mView as CardView).resources.getString(R.string.magic_word_joke_name)
                    desc = (mView as CardView).resources.getString(R.string.magic_word_joke_desc)

                    card.setOnClickListener { mMagicWordsClicksRelay.accept(magicWord) }
                }

                is MagicWord.Position -> {
                    color = (mView as CardView).resources.getColor(R.color.red)
                    icon = R.drawable.svg_position_white
                    name = (mView as CardView).resources.getString(R.string.magic_word_position_name)
                    desc = (mView as CardView).resources.getString(R.string.magic_word_position_desc)

                    card.setOnClickListener { mMagicWordsClicksRelay.accept(magicWord) }
                }

                is MagicWord.Quote -> {
                    color = (mView as CardView).resources.getColor(R.color.pink)
                    icon = R.drawable.svg_citation_white
                    name = (mView as CardView).resources.getString(R.string.magic_word_quote_name)
                    desc = (mView as CardView).resources.getString(R.string.magic_word_quote_desc)

                    card.setOnClickListener { mMagicWordsClicksRelay.accept(magicWord) }
                }

                is MagicWord.SpeedClick -> {
                    color = (mView as CardView).resources.getColor(R.color.purple)
                    icon = R.drawable.svg_drasalin_white
                    name = (mView as CardView).resources.getString(R.string.magic_word_speedclick_name)
                    desc = (mView as CardView).resources.getString(R.string.magic_word_speedclick_desc)
                    card.setOnClickListener(null)
                }
            }

            // All branches, the defaults included, go through this one write path, so every field
            // of the card is rewritten on each bind.
            card.setCardBackgroundColor(color)
            // icon holds a drawable resource id and is resolved to a drawable only here.
            mIcon.setImageDrawable(card.resources.getDrawable(icon))
            mName.text = name
            mDesc.text = desc
        }
    }
}
