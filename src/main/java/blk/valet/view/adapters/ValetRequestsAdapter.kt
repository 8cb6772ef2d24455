/*
 * Shows valet requests as cards, each with one action button that either accepts a pending request
 * or closes an accepted one. A tap passes the request at the tapped position to the listener.
 * showRequestStatusChangeProgress swaps that button's text for a spinner. updateValetRequest
 * applies the updated status or drops a closed request, then stops the spinner. Each bind builds
 * title, receiver, unit, pickup, requested, comment and location lines, and hides any whose text
 * is null or blank. Requests are looked up by id.
 */
package blk.valet.view.adapters

import android.graphics.Color
import android.graphics.PorterDuff
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import blk.valet.R
import blk.valet.core.utils.didSet
import blk.valet.core.utils.format
import blk.valet.core.utils.getColor
import blk.valet.core.utils.getDrawable
import blk.valet.core.utils.getQuantityString
import blk.valet.core.utils.getString
import blk.valet.core.utils.hide
import blk.valet.core.utils.inflate
import blk.valet.core.utils.invisible
import blk.valet.core.utils.notNullOrBlank
import blk.valet.core.utils.show
import blk.valet.model.ValetRequest

import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.list_item_valet_request.view.*

const val STATUS_ACCEPT_PENDING = 1

/**
 * Status ids compared with ValetRequest.statusId: 1 gets the accept styling, 2 the close styling,
 * and 3 makes updateValetRequest remove the request.
 */
const val STATUS_ACCEPTED = 2

const val STATUS_CLOSED = 3

class ValetRequestsAdapter(
    private val listener: ValetRequestClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Requests with a status change in flight. For each id listed here, bind shows a spinner in
     * place of the button text. showRequestStatusChangeProgress adds entries and
     * updateValetRequest removes them.
     */
    private val requestsToChange: MutableList<ValetRequest> = mutableListOf()

    /**
     * The didSet block refreshes all rows when the list is replaced; updateValetRequest edits the
     * list in place and notifies on its own.
     */
    var requests: MutableList<ValetRequest> by didSet(mutableListOf<ValetRequest>()) {
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder = ValetRequestHolder(
            parent.inflate(R.layout.list_item_valet_request)
        )

        holder.itemView.requestActionButton.setOnClickListener {
            // A holder that is being removed or is not yet laid out has no position, and indexing
            // requests with it would throw.
            if (holder.adapterPosition == RecyclerView.NO_POSITION) {
                return@setOnClickListener
            }
            // The position is read at tap time, so the click carries whatever request the row
            // shows now.
            listener.onValetRequestClick(requests[holder.adapterPosition])
        }

        return holder
    }

    override fun getItemCount(): Int {
        return requests.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = requests[position]
        (holder as ValetRequestHolder).bind(item)
    }

    fun showRequestStatusChangeProgress(valetRequest: ValetRequest) {
        // Stores the list's own instance with that id. If no request has the id, nothing is added
        // and no refresh happens.
        val itemToChange: ValetRequest? = requests.find { request -> request.id == valetRequest.id }
        itemToChange?.let { request ->
            requestsToChange.add(request)
            notifyDataSetChanged()
        }
    }

    fun updateValetRequest(updatedValetRequest: ValetRequest) {
        val existingRequest: ValetRequest? = requests.find { request -> request.id == updatedValetRequest.id }

        when {
            updatedValetRequest.statusId != STATUS_CLOSED -> {
                // The status is copied only when a matching item exists and its status differs.
                if (existingRequest?.statusId != updatedValetRequest.statusId) {
                    existingRequest?.statusId = updatedValetRequest.statusId
                }
            }
            else -> {
                // auto remove request of the list if request status == closed
                requests.remove(existingRequest)
            }
        }

        // remove request from requests to change list
        val item: ValetRequest? = requestsToChange.find { request -> request.id == updatedValetRequest.id }
        item?.let {
            requestsToChange.remove(it)
        }

        // One full refresh redraws the new status or removed row and clears this id's spinner.
        notifyDataSetChanged()
    }


    /**
     * True only while binding a request whose request and creation dates are equal; that bind then
     * hides the requested line.
     */
    private var isPickupForNow = false

    inner class ValetRequestHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bind(valetRequest: ValetRequest) {
            // The spinner is set up on every bind: indeterminate, with its drawable multiplied by
            // white.
            itemView.requestActionProgress.apply {
                isIndeterminate = true
                indeterminateDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY)
            }

            // manage button progress / text visibility
            if (requestsToChange.any { request -> request.id == valetRequest.id }) {
                itemView.requestActionText.invisible()
                itemView.requestActionProgress.show()
            } else {
                itemView.requestActionText.show()
                itemView.requestActionProgress.invisible()
            }

            // apply color values depending of requests status
            when(valetRequest.statusId) {
                STATUS_ACCEPT_PENDING -> {
                    itemView.requestTitle.setTextColor(getColor(R.color.accept_color))
                    itemView.requestActionText.text = getString(R.string.valet_requests_accept)
                    itemView.requestActionButton.background = getDrawable(R.drawable.accept_button_selector)
                }
                STATUS_ACCEPTED -> {
                    itemView.requestTitle.setTextColor(getColor(R.color.close_color))
                    itemView.requestActionText.text = getString(R.string.valet_requests_close)
                    itemView.requestActionButton.background = getDrawable(R.drawable.close_button_selector)
                }
            }

            // Each line below follows the same pattern: when notNullOrBlank gives null, the elvis
            // branch hides the view or group; otherwise the block shows it and sets its text.
            getTitle(valetRequest).notNullOrBlank { title ->
                itemView.requestTitle.show()
                itemView.requestTitle.text = title
            } ?: itemView.requestTitle.hide()

            getReceiver(valetRequest).notNullOrBlank { receiver ->
                itemView.requestReceiverGroup.show()
                itemView.requestReceiver.text = receiver
            } ?: itemView.requestReceiverGroup.hide()

            getReceiverUnit(valetRequest).notNullOrBlank { receiverUnit ->
                itemView.requestReceiverUnitGroup.show()
                itemView.requestReceiverUnit.text = receiverUnit
            } ?: itemView.requestReceiverUnitGroup.hide()

            getPickUpTime(valetRequest).notNullOrBlank { pickupTime ->
                itemView.requestPickupGroup.show()
                itemView.requestPickup.text = pickupTime
            } ?: itemView.requestPickupGroup.hide()

            valetRequest.comments.notNullOrBlank { comment ->
                itemView.requestComment.show()
                // A comment "blue bag" is shown as "(blue bag)".
                itemView.requestComment.text = "($comment)"
            } ?: itemView.requestComment.hide()

            when {
                // isPickupForNow is adapter-wide and is set by getPickUpTime above, so the pickup
                // block must stay before this one.
                isPickupForNow -> itemView.requestRequestedGroup.hide()
                // The block shows and fills the group as a side effect; only a null result falls
                // through to hiding it.
                getRequestedTime(valetRequest).notNullOrBlank { requestedTime ->
                    itemView.requestRequestedGroup.show()
                    itemView.requestRequested.text = requestedTime
                } == null -> itemView.requestRequestedGroup.hide()
            }

            valetRequest.vehicle?.location.notNullOrBlank { location ->
                itemView.requestLocationGroup.show()
                itemView.requestLocation.text = location
            } ?: itemView.requestLocationGroup.hide()
        }


        /**
         * Builds the card title. A guest ticket number wins: the guest ticket label and number,
         * then on a new line the guest part "<guest label> <family name> (<apartment id>)" if any
         * of it exists. Otherwise the title is built from the vehicle, with the guest part as
         * fallback.
         */
        private fun getTitle(valetRequest: ValetRequest): String {
            val format = StringBuilder()
            val guestLastName = valetRequest.requestUnit?.companyFamilyName
            val apartmentId = valetRequest.requestUnit?.apartmentId
            guestLastName.notNullOrBlank { lastName ->
                format.append(getString(R.string.valet_requests_guest) + " $lastName")
            }
            apartmentId.notNullOrBlank { unitId ->
                format.append(" ($unitId)")
            }
            val title = StringBuilder()
            val guestTicketNumber = valetRequest.guestTicketNumber
            if (!guestTicketNumber.isNullOrBlank()) {
                title.append(getString(R.string.valet_requests_guest_ticket) + " $guestTicketNumber")
                format.toString().notNullOrBlank { forGuest ->
                    title.append("\n$forGuest")
                }
            } else {
                val ticketNumber = valetRequest.vehicle?.tag?.ticketNumber
                val colorText = valetRequest.vehicle?.colorText
                val make = valetRequest.vehicle?.make
                val model = valetRequest.vehicle?.model
                val stateString = valetRequest.vehicle?.state?.code
                val licensePlate = valetRequest.vehicle?.licensePlateNumber
                // Example with tag 12, color Red, make Ford, model Focus, state NY and plate ABC:
                // "<tag label> 12\nRed Ford Focus\n[NY/ABC]". Make stays on the color's line only
                // when a color exists, and model stays on the make's line only when a make exists.
                ticketNumber.notNullOrBlank { number ->
                    title.append(getString(R.string.valet_requests_garage_tag) + " $number")
                }
                colorText.notNullOrBlank { color ->
                    when {
                        title.isBlank() -> {
                            title.append("$color ")
                        }
                        else -> {
                            title.append("\n$color ")
                        }
                    }
                }
                make.notNullOrBlank { make ->
                    if (!colorText.isNullOrBlank()) {
                        title.append("$make ")
                    } else {
                        title.append("\n$make ")
                    }

                }
                model.notNullOrBlank { model ->
                    if (!make.isNullOrBlank()) {
                        title.append(model)
                    } else {
                        title.append("\n$model")
                    }

                }
                // The bracket holds "[state/plate]" or "[state]". When the state code is missing
                // it holds "[plate]". It starts a new line unless the title is still blank.
                stateString.notNullOrBlank { state ->
                    if (title.isNotBlank()) {
                        title.append("\n")
                    }
                    title.append("[$state")
                    licensePlate.notNullOrBlank { plate ->
                        title.append("/$plate]")
                    } ?: title.append("]")
                } ?: licensePlate.notNullOrBlank { plate ->
                    if (title.isNotBlank()) {
                        title.append("\n")
                    }
                    title.append("[$plate]")
                }
                // The vehicle gave no text, so the guest part is used; if that is empty too, bind
                // hides the title.
                if (title.isBlank()) {
                    title.append(format.toString())
                }
            }
            return title.toString()
        }

        /**
         * Picks one receiver name; the first match wins. First the contact name; else the user's
         * "first last", first name alone or last name alone; else the unit's company or family
         * name. No contact, first "A" and last "B" give "A B".
         */
        private fun getReceiver(valetRequest: ValetRequest): String {
            val title = StringBuilder()
            val contact = valetRequest.contactName
            val userFirstName = valetRequest.requestUser?.firstName
            val userLastName = valetRequest.requestUser?.lastName
            val guestLastName = valetRequest.requestUnit?.companyFamilyName
            // The lambda runs only if the contact name leaves the title blank.
            val tryParseReceiverData: () -> Unit = {
                userFirstName.notNullOrBlank { name ->
                    title.append(name)
                    userLastName.notNullOrBlank { lastName ->
                        title.append(" $lastName")
                    }
                } ?: userLastName.notNullOrBlank { lastName ->
                    title.append(lastName)
                }
            }

            contact.notNullOrBlank { contactName ->
                title.append(contactName)
            }
            if (title.isBlank()) tryParseReceiverData()
            if (title.isBlank()) {
                guestLastName.notNullOrBlank { lastName ->
                    title.append(lastName)
                }
            }

            return title.toString()
        }

        /**
         * A null or blank apartment id hides the unit group.
         */
        private fun getReceiverUnit(valetRequest: ValetRequest): String? {
            return valetRequest.requestUnit?.apartmentId
        }

        /**
         * Returns "" if either date is missing, which hides the pickup group. Different dates mean
         * a scheduled pickup: the formatted request date plus the relative time in parentheses.
         * Equal dates give the pickup-now string with the relative time.
         */
        private fun getPickUpTime(valetRequest: ValetRequest): String {
            val title = StringBuilder()
            val requestDate = valetRequest.requestDate
            val createDate = valetRequest.createDate
            // Written during bind and read by the requested-time block in the same bind; reset for
            // each item, so a missing date never keeps the last item's value.
            isPickupForNow = false
            if (requestDate != null && createDate != null) {
                if (requestDate.time != createDate.time) {
                    title.append(requestDate.format(getString(R.string.valet_request_pickup_format)))
                    title.append(" (${getRelativeTime(Date(), requestDate)})")
                } else {
                    isPickupForNow = true
                    title.append(getString(R.string.valet_requests_pickup_now, getRelativeTime(Date(), requestDate)))
                }
            }
            return title.toString()
        }

        /**
         * Relative time since creation plus a period, or "" without a creation date, so the
         * requested group hides.
         */
        private fun getRequestedTime(valetRequest: ValetRequest): String {
            val title = StringBuilder()
            val createDate = valetRequest.createDate
            createDate?.let { date ->
                title.append(getRelativeTime(Date(), date) + ".")
            }
            return title.toString()
        }

        /**
         * Describes the gap between two dates in days, hours and minutes, each with a plural
         * label, then adds a from-now or ago suffix. The diff Calendar only holds a millisecond
         * count.
         */
        private fun getRelativeTime(currentDate: Date, pickupDate: Date): String {
            val diff = Calendar.getInstance()
            val now = Calendar.getInstance()
            now.timeInMillis = currentDate.time

            // round the current time to the nearest minute
            if (now.get(Calendar.SECOND) >= 30) now.add(Calendar.MINUTE, 1)
            now.set(Calendar.SECOND, 0)

            // Now at 10:00:40.000 rounds to 10:01:00.000, so a pickup at 11:31:00 is 1 hour 30
            // minutes ahead. A gap of exactly zero is not after, so it takes the ago suffix.
            val isAfter = pickupDate.time - now.timeInMillis > 0
            if (isAfter) {
                diff.timeInMillis = pickupDate.time - now.timeInMillis
            } else {
                diff.timeInMillis = now.timeInMillis - pickupDate.time
            }

            val title = StringBuilder()

            // Each unit is subtracted before the next is computed, so 1 day 2 hours 5 minutes
            // gives "1 <day> 2 <hours> 5 <minutes> "; a unit that is zero is skipped.
            val days = TimeUnit.DAYS.convert(diff.timeInMillis, TimeUnit.MILLISECONDS)
            days.takeIf { days -> days > 0 }?.let { days ->
                title.append("$days ${getQuantityString(R.plurals.valet_request_days_amount, days.toInt(), days)} ")
            }
            diff.timeInMillis -= TimeUnit.DAYS.toMillis(days)

            val hours = TimeUnit.HOURS.convert(diff.timeInMillis, TimeUnit.MILLISECONDS)
            hours.takeIf { hours -> hours > 0 }?.let { hours ->
                title.append("$hours ${getQuantityString(R.plurals.valet_request_hours_amount, hours.toInt(), hours)} ")
            }
            diff.timeInMillis -= TimeUnit.HOURS.toMillis(hours)

            TimeUnit.MINUTES.convert(diff.timeInMillis, TimeUnit.MILLISECONDS).takeIf { minutes -> minutes > 0 }?.let { minutes ->
                title.append("$minutes ${getQuantityString(R.plurals.valet_request_minutes_amount, minutes.toInt(), minutes)} ")
            } ?: run {
                if (hours.toInt() == 0 && days == 0L) {
                    title.append(getString(R.string.valet_requests_less_than_minute) + " ")
                }
            }

            // Future gaps get the from-now string; zero or past gaps get the ago string.
            if (isAfter) {
                title.append(getString(R.string.valet_requests_from_now))
            } else {
                title.append(getString(R.string.valet_requests_ago))
            }

            return title.toString()
        }

    }
}
