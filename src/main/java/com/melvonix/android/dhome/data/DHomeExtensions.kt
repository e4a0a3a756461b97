/*
 * Adds extension helpers over the dHome data models that filter, count, sort and format them for
 * display. These helpers hold no state of their own and only read the clock and the account
 * profile. Several builders turn a list into a SortableHashMap keyed by a time cut to the day,
 * hour or minute, then install a key comparator through overrideKeySort so that today's group
 * sorts first and yesterday's second. Residence feature checks treat a missing flag as false, and
 * the membership, visitor pass, parcel and booking predicates feed the counters and grouped maps
 * further down. Most results depend on the current time, so the same input can give different
 * output on either side of midnight.
 */
package com.melvonix.android.dhome.data

import android.content.Context

import com.melvonix.android.dhome.data.controller.AssistanceAppDataController
import com.melvonix.android.dhome.data.controller.BookingDataController
import com.melvonix.android.dhome.data.controller.ContactDataController
import com.melvonix.android.dhome.data.controller.DHomeAccountController
import com.melvonix.android.dhome.data.controller.ResidenceUnitMembershipDataController
import com.melvonix.android.dhome.data.controller.VisitorPassDataController
import com.melvonix.android.dhome.data.model.Announcement
import com.melvonix.android.dhome.data.model.AssistanceApp
import com.melvonix.android.dhome.data.model.Attachment
import com.melvonix.android.dhome.data.model.Bill
import com.melvonix.android.dhome.data.model.Booking
import com.melvonix.android.dhome.data.model.Contact
import com.melvonix.android.dhome.data.model.History
import com.melvonix.android.dhome.data.model.OrderItem
import com.melvonix.android.dhome.data.model.OrderSummary
import com.melvonix.android.dhome.data.model.Parcel
import com.melvonix.android.dhome.data.model.Product
import com.melvonix.android.dhome.data.model.RemoteFile
import com.melvonix.android.dhome.data.model.RepeatOption
import com.melvonix.android.dhome.data.model.Residence
import com.melvonix.android.dhome.data.model.ResidenceUnit
import com.melvonix.android.dhome.data.model.ResidenceUnitMembership
import com.melvonix.android.dhome.data.model.Room
import com.melvonix.android.dhome.data.model.RoomType
import com.melvonix.android.dhome.data.model.Transaction
import com.melvonix.android.dhome.data.model.VisitorPass
import com.melvonix.android.framework.SortableHashMap
import com.melvonix.android.framework.model.MediaContent
import com.melvonix.android.framework.util.DateUtils
import com.melvonix.dhome.data.R

import java.util.Calendar
import java.util.Date
import java.util.UUID

/**
 * Wraps each non-null attachment slot in an Attachment and orders them by priority, highest first.
 * The sort is stable, so equal priorities keep slot order; for example, priorities 1, 3, 3 in
 * slots 1 to 3 give slot 2, slot 3, slot 1. Returns an empty list when all five slots are null.
 */
fun Announcement.getAttachmentsByPriority(): ArrayList<Attachment> {
    val attachments = ArrayList<Attachment>()
    listOf(
        attachment1,
        attachment2,
        attachment3,
        attachment4,
        attachment5,
    ).filterNotNull().forEach {
        attachments.add(Attachment(it))
    }

    // Sorting is skipped for zero or one attachment, since the order cannot change.
    if (attachments.size > 1) {
        attachments.sortWith { a, b -> b.priority.compareTo(a.priority) }
    }

    return attachments
}

/**
 * Rebuilds and sorts the attachment list on every read, so callers checking many announcements pay
 * that cost each time.
 */
val Announcement.containsVideo: Boolean
    get() {
        return this.getAttachmentsByPriority().any {
            it.type == MediaContent.ContentType.VIDEO
        }
    }

/**
 * first throws NoSuchElementException when no announcement in this list has the given uuid, so
 * callers must pass a uuid taken from the same list. The result keeps the priority order of
 * getAttachmentsByPriority.
 */
fun List<Announcement>.imagesForAnnouncement(announcementUuid: UUID): List<Attachment> {
    val announcement = first { it.uuid == announcementUuid }
    return announcement.getAttachmentsByPriority().filter {
        it.type == MediaContent.ContentType.IMAGE
    }
}

fun Announcement.images(): List<Attachment> {
    return this.getAttachmentsByPriority().filter {
        it.type == MediaContent.ContentType.IMAGE
    }
}

/**
 * Drops image attachments whose file is null, so the result can be shorter than images().
 */
fun Announcement.imagesAsRemoteFiles(): List<RemoteFile> {
    return this.images().mapNotNull {
        it.file
    }
}

/**
 * Groups announcements by local calendar day. Each key is the creation time set to midnight, and
 * announcements are fed newest first.
 */
fun List<Announcement>.sortedAnnouncementMap(): SortableHashMap<Date, Announcement> {
    val announcementMap = SortableHashMap<Date, Announcement>()

    this.sortedByDescending { it.createdAt }.forEach { announcement ->
        // Make announcements with the same day "equal" so they will be lumped together
        val calendar = Calendar.getInstance()
        calendar.time = announcement.createdAt
        calendar[Calendar.HOUR_OF_DAY] = 0
        calendar[Calendar.MINUTE] = 0
        calendar[Calendar.SECOND] = 0
        calendar[Calendar.MILLISECOND] = 0
        val strippedTime = calendar.time
        announcementMap.put(strippedTime, announcement)
    }

    // make sure our sort order retains newer == better key based on being unique on
    // year-month-day
    announcementMap.overrideKeySort(
        compareBy<Date> {
            // The key order is today first (false sorts before true), then yesterday, then every
            // other day newest first. For example, keys for today, 3 days ago, yesterday and 10
            // days ago sort as today, yesterday, 3 days ago, 10 days ago. Date() is read on each
            // comparison, so the order follows the clock at sort time.
            !DateUtils.isSameDayWith(it, Date())
        } then
            compareByDescending<Date> {
                DateUtils.isSameDayWith(it, Date().strippedForYesterday())
            } then
            compareByDescending<Date> {
                if (DateUtils.isSameDayWith(
                        it,
                        Date().strippedForYesterday()
                    )
                ) {
                    1
                } else {
                    0
                }
            } then
            compareByDescending<Date> { it },
    )

    return announcementMap
}

/**
 * Formats cents as the currency code followed directly by two decimals, with no space and no
 * grouping, in the default locale. For example, USD with 12345 gives "USD123.45" and with 5 gives
 * "USD0.05".
 */
fun Bill.getFormattedPrice(): String =
    "%s%s".format(
        currency,
        "%.2f".format((this.amountCents / 100.0)),
    )

/**
 * Uses %f, so the amount prints with six decimals after a space; for example, 1999 cents gives
 * "USD 19.990000".
 */
fun Transaction.getFormattedPrice(): String =
    "%s %f".format(
        this.currency,
        this.valueCents?.let { (it.toDouble() / 100) },
    )

/**
 * Keeps only PAID bills of the requested type, most recently paid first.
 */
fun List<Bill>.paidBillsByCategory(billType: Bill.Type): List<Bill> {
    val filteredBills =
        filter { it.status == Bill.Status.PAID && it.type == billType }
            .sortedByDescending { bill ->
                bill.paidAt
            }
    return filteredBills
}

/**
 * A bill counts as unpaid when it is neither PAID nor INPROCESSING and its amount is above zero.
 * Zero and negative amounts are dropped, and the newest billingDate comes first.
 */
fun List<Bill>.unpaidBills(): List<Bill> {
    return filter { it.status != Bill.Status.PAID && it.status != Bill.Status.INPROCESSING }
        .filter {
            it.amountCents > 0
        }
        .sortedByDescending { bill ->
            bill.billingDate
        }
}

/**
 * Builds one display entry per bill type. Paid bills are removed from every group, while
 * zero-amount bills are removed only when hasPaymentMethod is true. A type whose remaining list is
 * empty maps to 0, and so do STATEMENT, MANAGEMENT and UTILITY when no bill has that type. For
 * example, one unpaid MANAGEMENT bill plus one paid UTILITY bill give STATEMENT to 0, MANAGEMENT
 * to the list and UTILITY to 0.
 */
fun List<Bill>.groupedBills(hasPaymentMethod: Boolean = false): SortableHashMap<Bill.Type, Any> {
    var statementBills: Pair<Bill.Type, List<Bill>>? = null

    // sorts bill accordingly
    val billsByStatus = SortableHashMap<Bill.Type, Any>()

    // Each value in the result is either a List<Bill> or the Int 0, which marks a type with
    // nothing to pay. Callers must check the type before casting.
    // A bill without a type counts as MANAGEMENT, as an unknown type does in Type.parse.
    val groupedBills = groupBy { it.type ?: Bill.Type.MANAGEMENT }

    if (groupedBills.all { it.key != Bill.Type.STATEMENT }) {
        billsByStatus[Bill.Type.STATEMENT] = 0
    }

    if (groupedBills.all { it.key != Bill.Type.MANAGEMENT }) {
        billsByStatus[Bill.Type.MANAGEMENT] = 0
    }

    groupedBills.forEach { (key: Bill.Type, values: List<Bill>) ->

        // filter PAID bills
        var filteredValues = values.filter { bill ->
            bill.status != Bill.Status.PAID
        }

        // With no payment method, a zero-amount unpaid bill stays in its group and keeps that type
        // from mapping to 0.
        if (hasPaymentMethod) {
            // filter bills with zero amount only if user has a payment method
            filteredValues = filteredValues.filter { bill ->
                bill.amountCents > 0
            }
        }

        val sortedValues = filteredValues.sortedByDescending { bill ->
            bill.billingDate
        }

        when {
            // A non-empty STATEMENT list is held in statementBills instead of the map, so it is
            // written only after every other type.
            sortedValues.isNotEmpty() -> when (key) {
                Bill.Type.STATEMENT -> statementBills = Pair(key, sortedValues)
                else -> billsByStatus[key] = sortedValues
            }

            sortedValues.isEmpty() -> when (key) {
                else -> billsByStatus[key] = 0
            }
        }
    }

    // add statement to the latest
    statementBills?.let { (key, values) ->
        billsByStatus[key] = values
    }

    // Runs after the loop. A UTILITY group that exists but was emptied by the filters has already
    // been given 0 inside the loop.
    if (groupedBills.all { it.key != Bill.Type.UTILITY }) {
        billsByStatus[Bill.Type.UTILITY] = 0
    }

    return billsByStatus
}

fun DHomeAccountController.userMembershipsWithBillAccess(): List<ResidenceUnitMembership> {
    return mutableListOf<ResidenceUnitMembership>().sortedWith(
        compareBy(
            { it.system?.uuid },
            { it.residenceUnit?.uuid },
        )
    )
}

fun DHomeAccountController.canUserAccessBillsFeature(): Boolean {
    return false
}

fun DHomeAccountController.updateCurrentlySelectedMembership() {
}

/**
 * A primary membership counts as resident owner when isResident is set and as owner when it is
 * not, so isResidentOwner and isOwner never both hold for one membership.
 */
fun ResidenceUnitMembership.isResidentOwner(): Boolean {
    return isResident && membershipType == ResidenceUnitMembership.MembershipType.primary
}

fun ResidenceUnitMembership.isOwner(): Boolean {
    return !isResident && membershipType == ResidenceUnitMembership.MembershipType.primary
}

/**
 * Tenant means the admin membership type, matching the role_tenant label in stringRes.
 */
fun ResidenceUnitMembership.isTenant(): Boolean {
    return membershipType == ResidenceUnitMembership.MembershipType.admin
}

fun ResidenceUnitMembership.isMember(): Boolean {
    return membershipType == ResidenceUnitMembership.MembershipType.member
}

/**
 * Either bill permission is enough here; canAccessBillsFeature also requires the residence to have
 * bills enabled.
 */
val ResidenceUnitMembership.havePermissionForBills: Boolean
    get() = this.permissions.hasUtilityBillsAccess || this.permissions.hasManagementBillsAccess

/**
 * The when lists every value without an else, so adding a MembershipType value stops this from
 * compiling until the new value is mapped.
 */
val ResidenceUnitMembership.MembershipType.stringRes: Int
    get() =
        when (this) {
            ResidenceUnitMembership.MembershipType.primary -> R.string.role_owner
            ResidenceUnitMembership.MembershipType.admin -> R.string.role_tenant
            ResidenceUnitMembership.MembershipType.member -> R.string.role_member
        }

/**
 * Marks the membership inactive and stamps the current time; activeAccess below reverses both
 * fields.
 */
fun ResidenceUnitMembership.revokeAccess() {
    isActive = false
    deactivatedAt = Date()
}

fun ResidenceUnitMembership.activeAccess() {
    isActive = true
    deactivatedAt = null
}

/**
 * Keeps memberships whose residence unit uuid equals the given unit's uuid.
 */
fun List<ResidenceUnitMembership>.membersForUnit(unit: ResidenceUnit): List<ResidenceUnitMembership> {
    return this.filter {
        it.residenceUnit?.uuid == unit.uuid
    }
}

/**
 * An owner viewer sees only active tenants. Any other viewer sees active tenants, resident owners
 * and members, sorted by membershipType ascending and by name A to Z within a type. The name sort
 * runs first, the stable type sort preserves it, and reversed flips both orders. Null names sort
 * last before the reversal, so they come first within their type.
 */
fun List<ResidenceUnitMembership>.filteredByUserRole(userMembership: ResidenceUnitMembership): List<ResidenceUnitMembership> {
    return if (userMembership.isOwner()) {
        filter {
            it.isActive && it.isTenant()
        }
    } else {
        filter {
            it.isActive && (it.isTenant() || it.isResidentOwner() ||
                it.membershipType == ResidenceUnitMembership.MembershipType.member)
        }.sortedByDescending {
            it.userProfile?.name
        }.sortedByDescending {
            it.membershipType
        }.reversed()
    }
}

fun ResidenceUnitMembershipDataController.isUserAbleToAddMember(): Boolean {
    return isUserAbleToEditMember()
}

/**
 * Only owners and resident owners may edit, and isUserAbleToAddMember applies the same rule.
 */
fun ResidenceUnitMembershipDataController.isUserAbleToEditMember(): Boolean {
    return this.userMembership.isOwner() || this.userMembership.isResidentOwner()
}

fun ResidenceUnitMembership.canAccessBillsFeature(): Boolean {
    return havePermissionForBills && residence.haveBillsFeature()
}

fun VisitorPass.getRepeatTypes(): List<RepeatOption> {
    return RepeatOption.repeatOptionsFromString(repeatType)
}

/**
 * Stores the options as a single string joined with ", ", the default separator of joinToString.
 */
fun VisitorPass.setRepeatTypes(repeatOptions: List<RepeatOption>) {
    repeatType = repeatOptions.joinToString()
}

/**
 * True whenever ONE_TIME is absent, which includes an empty parsed list.
 */
fun VisitorPass.isRepeating(): Boolean {
    return !getRepeatTypes().contains(RepeatOption.ONE_TIME)
}

fun VisitorPass.isValid(): Boolean {
    return status == VisitorPass.Status.VALID
}

fun VisitorPass.revoke() {
    status = VisitorPass.Status.REVOKED
}

/**
 * Keeps today's valid passes, sorted by name Z to A, and keys each one by its start time cut to
 * the hour. For example, a 14:37 start goes under 14:00 on that day.
 */
fun List<VisitorPass>.sortedForToday(): SortableHashMap<Date, VisitorPass> {
    return this.filter {
        it.isForToday()
    }.let { visitorPasses ->
        SortableHashMap<Date, VisitorPass>().apply {
            visitorPasses.filter {
                it.isValid()
            }.sortedByDescending {
                it.name
            }.forEach { visitorPass ->
                val visitorCalendar =
                    Calendar.getInstance().apply {
                        time = visitorPass.startTime
                        this[Calendar.MINUTE] = 0
                        this[Calendar.SECOND] = 0
                        this[Calendar.MILLISECOND] = 0
                    }
                this[visitorCalendar.time] = visitorPass
            }
        }
    }
}

/**
 * Works like sortedForToday, but for valid passes whose date falls on tomorrow.
 */
fun List<VisitorPass>.sortedForTomorrow(): SortableHashMap<Date, VisitorPass> {
    return this.filter {
        it.isForTomorrow()
    }.let { visitorPasses ->
        SortableHashMap<Date, VisitorPass>().apply {
            visitorPasses.filter {
                it.isValid()
            }.sortedByDescending {
                it.name
            }.forEach { visitorPass ->
                val visitorCalendar =
                    Calendar.getInstance().apply {
                        time = visitorPass.startTime
                        this[Calendar.MINUTE] = 0
                        this[Calendar.SECOND] = 0
                        this[Calendar.MILLISECOND] = 0
                    }
                this[visitorCalendar.time] = visitorPass
            }
        }
    }
}

fun List<VisitorPass>.numberOfVisitorsToday(): Int {
    return count {
        it.isForToday()
    }
}

fun List<VisitorPass>.numberOfVisitorsTomorrow(): Int {
    return count {
        it.isForTomorrow()
    }
}

/**
 * Counts valid passes that start at or after midnight today, so passes from earlier today still
 * count; the date is only checked for null.
 */
fun List<VisitorPass>.numberOfUpcomingVisitors(): Int {
    return count {
        (it.date != null && it.startTime != null && it.startTime!! >= Date().strippedForToday() && it.isValid())
    }
}

/**
 * A one-time pass matches when its date is today. A repeating pass uses its date only for the null
 * check and matches when today's Calendar.DAY_OF_WEEK equals any option's valueOfDay.
 */
fun VisitorPass.isForToday(): Boolean {
    return if (this.isValid() && this.date != null) {
        if (!this.isRepeating()) {
            this.date?.let { date ->
                DateUtils.isSameDayWith(date, Date())
            } ?: false
        } else {
            val calendar = Calendar.getInstance()
            val repeatTypes = this.getRepeatTypes()
            repeatTypes.any { repeatOption ->
                calendar[Calendar.DAY_OF_WEEK] == repeatOption.valueOfDay
            }
        }
    } else {
        false
    }
}

/**
 * Parses as (date check ?: false) && isValid(), because && binds looser than the elvis operator. A
 * null date gives false, and repeating passes are judged by their date alone.
 */
fun VisitorPass.isForTomorrow(): Boolean {
    return this.date?.let { date ->
        DateUtils.isSameDayWith(
            date,
            DateUtils.relativeDateAfter(
                Date(),
                1,
            ),
        )
    } ?: false && this.isValid()
}

fun VisitorPassDataController.getLatestVisitors(): SortableHashMap<Date, VisitorPass> {
    return SortableHashMap()
}

/**
 * A stored photo wins even when its url is null; externalPhotoUrl is used only when photo itself
 * is null.
 */
fun Parcel.photoUrl(): String? {
    val remotePhoto = photo
    return if (remotePhoto != null) remotePhoto.url else externalPhotoUrl
}

/**
 * ARRIVED and EXPIRED parcels count as ready; RETURNED parcels are collectable but are not counted
 * here.
 */
fun Parcel.isActionable(): Boolean {
    return status == Parcel.Status.ARRIVED || status == Parcel.Status.EXPIRED
}

fun List<Parcel>.numberOfParcelsReadyForCollection(): Int {
    return this.count {
        it.isActionable()
    }
}

/**
 * Keeps collectable parcels, newest arrival first.
 */
fun List<Parcel>.getCollectableParcels(): List<Parcel> {
    return this.filter {
        it.isCollectable()
    }.sortedByDescending {
        it.arrivedAt
    }
}

/**
 * Returns the two most recently collected parcels, or fewer when the list is shorter.
 */
fun List<Parcel>.getLatestCollectedParcels(): List<Parcel> {
    return getAllCollectedParcels().take(2)
}

/**
 * Everything not collectable counts as collected, including statuses other than COLLECTED, newest
 * collectedAt first.
 */
fun List<Parcel>.getAllCollectedParcels(): List<Parcel> {
    return this.filter {
        !it.isCollectable()
    }.sortedByDescending {
        it.collectedAt
    }
}

/**
 * ARRIVED, EXPIRED and RETURNED are collectable; COLLECTED and any other status are not.
 */
fun Parcel.isCollectable(): Boolean {
    return when (status) {
        Parcel.Status.ARRIVED,
        Parcel.Status.EXPIRED,
        Parcel.Status.RETURNED,
        -> true
        Parcel.Status.COLLECTED -> false
        else -> false
    }
}

/**
 * Each feature flag is nullable, and a missing value means the feature is off.
 */
fun Residence.haveVisitorFeature(): Boolean {
    return visitorPassFeatureEnabled ?: false
}

fun Residence.haveFacilityFeature(): Boolean {
    return facilityFeatureEnabled ?: false
}

fun Residence.haveParcelsFeature(): Boolean {
    return parcelFeatureEnabled ?: false
}

fun Residence.haveAssistanceFeature(): Boolean {
    return assistanceFeatureEnabled ?: false
}

fun Residence.haveAlianzFeature(): Boolean {
    return alianzInsuranceEnabled ?: false
}

/**
 * Uses the non-short-circuit or, so all four flags are read; the result is true when any of them
 * is on.
 */
fun Residence.haveServices(): Boolean {
    return haveParcelsFeature() or
        haveVisitorFeature() or
        haveFacilityFeature() or
        haveAssistanceFeature()
}

fun Residence.haveAnnouncementFeature(): Boolean {
    return announcementFeatureEnabled ?: false
}

fun Residence.haveGuidesFeature(): Boolean {
    return guidebookFeatureEnabled ?: false
}

/**
 * True when announcements, guides or private messages are enabled, with missing flags counting as
 * off.
 */
fun Residence.haveCommunityServices(): Boolean {
    return haveAnnouncementFeature() or
        haveGuidesFeature() or
        havePrivateMessageFeature()
}

fun Residence.haveBillsFeature(): Boolean {
    return billsFeatureEnabled ?: false
}

fun Residence.haveEmergencyCallFeature(): Boolean {
    return emergencyCallFeatureEnabled ?: false
}

fun Residence.havePrivateMessageFeature(): Boolean {
    return privateMessageFeatureEnabled ?: false
}

fun AssistanceAppDataController.getAssistanceAppsForResidence(): List<AssistanceApp> {
    return ArrayList()
}

fun Product.getFormattedPrice(): String {
    return "%s %s".format(currency, "%,.2f".format(price))
}

fun Product.getFormattedPriceWithQuantity(quantity: Int): String {
    return "%s %s".format(currency, "%,.2f".format(price!! * quantity))
}

fun OrderItem.getFormattedPriceWithQuantity(
    currency: String,
    quantity: Int,
): String {
    return "%s %s".format(currency, "%,.2f".format(unitPrice!! * quantity))
}

fun OrderSummary.getFormattedPrice(): String {
    return "%s %s".format(currency, "%,.2f".format(totalAmount))
}

fun History.getFormattedPrice(): String {
    return "%s %s".format(currency, "%,.2f".format(price))
}

/**
 * Fills placeholders in launchIntent, or in launchUrl when launchIntent is null, using the account
 * profile's email, name and phone; missing values become empty text. The mobile prefix gets a
 * fixed literal and postCode is blanked. Both the userProfile-prefixed and the bare email and name
 * placeholders are replaced. Returns null when neither string is set.
 */
fun AssistanceApp.getLaunchString(context: Context): String? {
    val string: String?
    val profile = DHomeAccountController.profile
    if (launchIntent != null) {
        string =
            launchIntent!!
                .replace(
                    "{{userProfile.email}}",
                    profile.email ?: "",
                )
                .replace(
                    "{{userProfile.name}}",
                    profile.name ?: "",
                )
                .replace(
                    "{{email}}",
                    profile.email ?: "",
                )
                .replace(
                    "{{name}}",
                    profile.name ?: "",
                )
                .replace(
                    "{{mobileNo}}",
                    profile.phone ?: "",
                )
                .replace(
                    "{{mobilePrefix}}",
                    "6010",
                )
                .replace(
                    "{{postCode}}",
                    "",
                )
    } else if (launchUrl != null) {
        string =
            launchUrl!!
                .replace(
                    "{{userProfile.email}}",
                    profile.email ?: "",
                )
                .replace(
                    "{{userProfile.name}}",
                    profile.name ?: "",
                )
                .replace(
                    "{{email}}",
                    profile.email ?: "",
                )
                .replace(
                    "{{name}}",
                    profile.name ?: "",
                )
                .replace(
                    "{{mobileNo}}",
                    profile.phone ?: "",
                )
                .replace(
                    "{{mobilePrefix}}",
                    "6010",
                )
                .replace(
                    "{{postCode}}",
                    "",
                )
    } else {
        return null
    }
    return string
}

/**
 * Orders contacts by category with a stable sort, so the order from getContacts holds within each
 * category; residence is passed straight through.
 */
fun ContactDataController.getContactsSortedByName(residence: Residence? = null): List<Contact> {
    return getContacts(residence).sortedBy {
        it.category
    }
}

/**
 * Returns local midnight of the current day from a fresh Calendar; the visitor and booking filters
 * use it as the lower bound for today.
 */
fun Date.strippedForToday(): Date {
    val todayCalendar = Calendar.getInstance()
    todayCalendar.time = Date()
    todayCalendar[Calendar.HOUR_OF_DAY] = 0
    todayCalendar[Calendar.MINUTE] = 0
    todayCalendar[Calendar.SECOND] = 0
    todayCalendar[Calendar.MILLISECOND] = 0
    return todayCalendar.time
}

/**
 * Steps the current time back one day before zeroing the time fields, so month and year boundaries
 * roll over correctly; the first of a month gives midnight on the last day of the previous month.
 */
fun Date.strippedForYesterday(): Date {
    val todayCalendar = Calendar.getInstance()
    todayCalendar.add(Calendar.DATE, -1)
    todayCalendar[Calendar.HOUR_OF_DAY] = 0
    todayCalendar[Calendar.MINUTE] = 0
    todayCalendar[Calendar.SECOND] = 0
    todayCalendar[Calendar.MILLISECOND] = 0
    return todayCalendar.time
}

/**
 * When no non-cancelled booking falls on today, adds a placeholder booking dated now, so today's
 * day group always exists. It then keys each booking by its date at midnight, latest first.
 */
fun List<Booking>.sortedTimelineMap(): SortableHashMap<Date, Booking> {
    val timelineMap = SortableHashMap<Date, Booking>()
    val allBookings = ArrayList(this)
    if (this.none { it.isForToday() }) {
        // This placeholder for today is added when no booking falls on it, so today's group always
        // exists. Consumers must skip entries with isFakeItem set.
        val fakeBooking = Booking()
        fakeBooking.date = Date()
        fakeBooking.isFakeItem = true
        allBookings.add(fakeBooking)
    }

    allBookings.sortedByDescending { booking ->
        booking.date
    }.forEach { booking ->
        // Make bookings with the same day "equal" so they will be lumped together
        val calendar = Calendar.getInstance()
        calendar.time = booking.date
        calendar[Calendar.HOUR_OF_DAY] = 0
        calendar[Calendar.MINUTE] = 0
        calendar[Calendar.SECOND] = 0
        calendar[Calendar.MILLISECOND] = 0
        timelineMap[calendar.time] = booking
    }

    // make sure our sort order retains newer == better key based on being unique on
    // year-month-day
    timelineMap.overrideKeySort(
        compareBy<Date> {
            // Key order is today, then yesterday, then future days, then past days, each group by
            // date ascending. A key counts as future when its midnight is after now, so tomorrow
            // and next week sort before three days ago, and three days ago sorts before two days
            // ago. Today's own midnight is already past, but the first rule ranks it first anyway.
            !DateUtils.isSameDayWith(it, Date())
        } then
            compareByDescending<Date> {
                DateUtils.isSameDayWith(
                    it,
                    Date().strippedForYesterday(),
                )
            } then
            compareByDescending<Date> {
                if (DateUtils.isSameDayWith(
                        it,
                        Date().strippedForYesterday(),
                    )
                ) {
                    1
                } else {
                    0
                }
            } then
            compareBy<Date> {
                if (it.after(Date())) {
                    1
                } else {
                    2
                }
            } then
            compareBy<Date> {
                it
            },
    )

    return timelineMap
}

/**
 * isForToday and isForTomorrow already leave out cancelled bookings, so these counts do too.
 */
fun List<Booking>.numberOfBookedRoomsToday(): Int {
    return this.count {
        it.isForToday()
    }
}

fun List<Booking>.numberOfBookedRoomsTomorrow(): Int {
    return this.count {
        it.isForTomorrow()
    }
}

/**
 * Counts bookings that have not ended yet, comparing endTime with the current instant rather than
 * with midnight; isCancelled must be non-null here.
 */
fun List<Booking>.numberOfBookedRoomsUpcomingDays(): Int {
    return this.count {
        (it.endTime != null && it.endTime!! >= Date() && !it.isCancelled!!)
    }
}

/**
 * Keeps bookings that end at or after midnight today, are not cancelled and have a date, in
 * ascending date order and keyed by date cut to the minute. The filter sets no bound at the end of
 * the month.
 */
fun List<Booking>.sortedBookingsForTheMonthAll(): SortableHashMap<Date, Booking> {
    return this.filter {
        (it.endTime != null && it.endTime!! >= Date().strippedForToday() && !it.isCancelled!!)
    }.let { userBookings ->
        SortableHashMap<Date, Booking>().apply {
            userBookings.filter {
                it.date != null
            }.sortedBy {
                it.date
            }.forEach { booking ->
                val bookingCalendar =
                    Calendar.getInstance().apply {
                        time = booking.date
                        this[Calendar.SECOND] = 0
                        this[Calendar.MILLISECOND] = 0
                    }
                this[bookingCalendar.time] = booking
            }
        }
    }
}

/**
 * isCancelled must be set whenever the date is today; in other cases the earlier checks
 * short-circuit before it is read.
 */
fun Booking.isForToday(): Boolean {
    return date != null && DateUtils.isSameDayWith(date!!, Date()) && !isCancelled!!
}

/**
 * A booking is past when its end time is before now; a null end time is never past.
 */
fun Booking.isPast(): Boolean {
    return endTime != null && endTime!! < Date()
}

/**
 * Orders today's bookings by room name, null names first, and keys them by date cut to the minute.
 */
fun List<Booking>.sortedBookingsForToday(): SortableHashMap<Date, Booking> {
    return this.filter {
        it.isForToday()
    }.let { userBookings ->
        SortableHashMap<Date, Booking>().apply {
            userBookings.filter {
                !it.isCancelled!!
            }.sortedBy {
                it.room?.name
            }.forEach { booking ->
                val bookingCalendar =
                    Calendar.getInstance().apply {
                        time = booking.date
                        this[Calendar.SECOND] = 0
                        this[Calendar.MILLISECOND] = 0
                    }
                this[bookingCalendar.time] = booking
            }
        }
    }
}

fun Booking.isForTomorrow(): Boolean {
    return date != null && DateUtils.isSameDayWith(date!!, DateUtils.relativeDateAfter(Date(), 1)) &&
        !isCancelled!!
}

/**
 * Orders tomorrow's bookings by room name, null names first, and keys them by date cut to the
 * minute.
 */
fun List<Booking>.sortedBookingRoomsForTomorrow(): SortableHashMap<Date, Booking> {
    return this.filter {
        it.isForTomorrow()
    }.let { userBookings ->
        SortableHashMap<Date, Booking>().apply {
            userBookings.filter {
                !it.isCancelled!!
            }.sortedBy {
                it.room?.name
            }.forEach { booking ->
                val bookingCalendar =
                    Calendar.getInstance().apply {
                        time = booking.date
                        this[Calendar.SECOND] = 0
                        this[Calendar.MILLISECOND] = 0
                    }
                this[bookingCalendar.time] = booking
            }
        }
    }
}

fun BookingDataController.getLatestBookingRooms(): SortableHashMap<Date, Booking> {
    return SortableHashMap()
}

/**
 * Sorts a copy by name, null names first, and leaves the receiver unchanged.
 */
fun List<Room>.orderRoomsByAlphaBet(): List<Room> {
    return ArrayList<Room>(this).sortedBy { room ->
        room.name
    }
}

fun List<RoomType>.orderRoomTypeByAlphaBet(): List<RoomType> {
    return ArrayList<RoomType>(this).sortedBy { roomType ->
        roomType.name
    }
}

/**
 * Uses the same day grouping as announcements, but after today and yesterday the remaining days
 * sort oldest first, because the final comparator is ascending.
 */
fun List<History>.sortedHistoryMap(): SortableHashMap<Date, History> {
    val historyMap = SortableHashMap<Date, History>()

    this.sortedByDescending { history ->
        history.date
    }.forEach { history ->
        // Make History with the same day "equal" so they will be lumped together
        val calendar = Calendar.getInstance()
        calendar.time = history.date
        calendar[Calendar.HOUR_OF_DAY] = 0
        calendar[Calendar.MINUTE] = 0
        calendar[Calendar.SECOND] = 0
        calendar[Calendar.MILLISECOND] = 0
        val strippedTime = calendar.time
        historyMap.put(strippedTime, history)
    }

    // make sure our sort order retains newer == better key based on being unique on
    // year-month-day
    historyMap.overrideKeySort(
        compareBy<Date> {
            !DateUtils.isSameDayWith(it, Date())
        } then
            compareByDescending<Date> {
                DateUtils.isSameDayWith(it, Date().strippedForYesterday())
            } then
            compareByDescending<Date> {
                if (DateUtils.isSameDayWith(it, Date().strippedForYesterday())) {
                    1
                } else {
                    0
                }
            } then
            compareBy<Date> {
                it
            },
    )

    return historyMap
}
