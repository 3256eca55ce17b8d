/*
 * Prepares a message list for display in two ways. It inserts time-separator info messages between
 * adjacent user messages that are far apart in time. It also places or replaces a conversation
 * header at the top once no older page remains. Each separator label comes from sorting a
 * timestamp into one of five kinds by its age relative to now, then formatting it as a date or a
 * relative resource string. A flag shared by every call records whether a yesterday separator has
 * been inserted.
 */
package com.drasalin.castrapp.ui.containers.messaging.messages

import android.content.Context
import android.content.res.Resources
import com.drasalin.castrapp.R
import com.drasalin.castrapp.commons.utils.time.DateUtil
import com.drasalin.castrapp.domain.model.message.InfoContent
import com.drasalin.castrapp.domain.model.message.Message
import com.drasalin.castrapp.domain.model.message.MessagingContext
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

object MessagesListHelper {

    enum class TimeSeparatorType {
        DATE, DAYS_AGO, AGO, YESTERDAY, NOW
    }

    /**
     * Object state, so it persists across addSeparators calls once set.
     */
    private var yesterdaySeparatorAdded = false

    fun addSeparators(
        msgs: List<Message>,
        messagingContext: MessagingContext,
        context: Context,
        hasMoreMessages: Boolean,
    ) : ArrayList<Message> {

        // Gap in milliseconds that triggers a separator: it starts at two hours (7,200,000) and
        // widens to twelve hours (43,200,000) within the same call.
        var timeMessageThreshold = 2 * 60 * 60 * 1000
        val newMessage = arrayListOf<Message>()
        if (msgs.isNotEmpty()) {
            msgs.forEachIndexed { index, message ->
                newMessage.add(message)
                // Only adjacent pairs are compared, so no separator follows the last message, and
                // pairs involving a header or info message are skipped.
                if (index < msgs.size - 1) {
                    val nextMessage = msgs[index + 1]
                    if ((message is Message.UserMessage && nextMessage is Message.UserMessage)) {
                        // Assumes ascending createdAt order. For example, messages at 10:00 and
                        // 12:30 differ by 2.5 h, which exceeds 2 h, so a separator goes between
                        // them.
                        if ((nextMessage.createdAt - message.createdAt) > timeMessageThreshold) {
                            // The kind comes from the earlier message, while the label below is
                            // built from the later message's timestamp.
                            val timeType =
                                MessagesListHelper.getTimeSeparatorTypeByDate(message.createdAt)
                            // Both branches insert the same separator, with a fresh random id and
                            // the current time as its creation time; this branch also sets the
                            // shared flag.
                            if (timeType == TimeSeparatorType.YESTERDAY && !yesterdaySeparatorAdded) {
                                yesterdaySeparatorAdded = true
                                newMessage.add(
                                    Message.InfoMessage(
                                        UUID.randomUUID().toString(),
                                        Date().time,
                                        InfoContent.InfoTime(
                                            MessagesListHelper.timeToDisplay(
                                                context.resources,
                                                nextMessage.createdAt
                                            )
                                        ),
                                        context = messagingContext
                                    )
                                )
                            } else {
                                newMessage.add(
                                    Message.InfoMessage(
                                        UUID.randomUUID().toString(),
                                        Date().time,
                                        InfoContent.InfoTime(
                                            MessagesListHelper.timeToDisplay(
                                                context.resources,
                                                nextMessage.createdAt
                                            )
                                        ),
                                        context = messagingContext
                                    )
                                )
                            }
                            // Once a separator follows a message at least one day back, later gaps
                            // in this list must exceed twelve hours; the threshold does not shrink
                            // again during the call.
                            if (DateUtil.getDayOffsetBackward(message.createdAt) >= 1) {
                                timeMessageThreshold = 12 * 60 * 60 * 1000
                            }
                        }
                    }
                }
            }
        }
        return newMessage
    }
    fun addHeader(
        msgs: List<Message>,
        header: Message.Header,
        hasMoreMessages: Boolean
    ) : ArrayList<Message>{

        // The header is prepended only when no older page remains; a list already starting with a
        // header gets this header in its place.
        return if (!hasMoreMessages) {
            if (msgs.isNotEmpty() && msgs.first() is Message.Header) {
                // hasMessages reflects whether anything follows the replaced header: [header, m1]
                // gives true, [header] gives false.
                ArrayList(listOf(header.copy(hasMessages = msgs.size > 1)) + msgs.drop(1))
            } else {
                // An empty list yields just the header, with hasMessages false.
                val headerArray = arrayListOf<Message>(header.copy(hasMessages = msgs.isNotEmpty()))
                headerArray.addAll(msgs)
                headerArray
            }
        } else {
            // The list is returned as given, so a caller passing a list that is not an ArrayList
            // gets a ClassCastException.
            msgs as ArrayList<Message>
        }
    }
    /**
     * Picks the label form from getTimeSeparatorTypeByDate, then formats it with a fixed date
     * pattern or a string resource.
     */
    private fun timeToDisplay(resources: Resources, date: Long): String {

        val type = getTimeSeparatorTypeByDate(date)
        // The pattern gives an abbreviated weekday, day, abbreviated month and four-digit year,
        // named in French whatever the device locale.
        val sdf = SimpleDateFormat("EEE dd MMM yyyy", Locale.FRANCE)//todo only works in french

        val timeToDisplay = when (type) {
            TimeSeparatorType.DATE -> sdf.format(Date(date))
            TimeSeparatorType.DAYS_AGO -> {
                // The whole-day offset back from today is inserted into the days-ago string.
                val diff = DateUtil.getDayOffsetBackward(date)
                resources.getString(R.string.time_days_ago, diff.toString())
            }
            TimeSeparatorType.AGO -> resources.getString(
                R.string.time_ago, DateUtil.fromNow(
                    resources, Date(date)
                )
            )
            TimeSeparatorType.NOW -> resources.getString(R.string.time_now)
            TimeSeparatorType.YESTERDAY -> resources.getString(R.string.time_yesterday)
        }
        return timeToDisplay
    }
    /**
     * Classifies by elapsed milliseconds since now (86,400,000 is one day), testing the cases in
     * the order written.
     */
    fun getTimeSeparatorTypeByDate(date: Long): TimeSeparatorType {
        val now = Date().time
        val dif = now - date

        return when {
            // Anything older than six days stops here, so DAYS_AGO below in effect covers ages
            // above one day and up to six days.
            dif > 6 * 86400000 -> TimeSeparatorType.DATE
            (DateUtil.isYesterday(date) && (dif < 2 * 86400000)) ->
                TimeSeparatorType.YESTERDAY
            else -> {
                // For example, a non-yesterday timestamp 3 days old gives DAYS_AGO, one 30 minutes
                // old gives AGO, and one 30 seconds old falls through to NOW.
                if (dif > 86400000 && dif < 7 * 86400000 && !DateUtil.isYesterday(date)) {
                    TimeSeparatorType.DAYS_AGO
                } else if (dif > 60 * 1000 && dif < 86400000) {
                    TimeSeparatorType.AGO
                } else TimeSeparatorType.NOW
            }
        }
    }
}
