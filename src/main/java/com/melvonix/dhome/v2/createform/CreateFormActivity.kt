/*
 * Builds one section of a form whose layout arrives as JSON in the intent, turns each enabled
 * field into an inflated input view, and on Next validates the inputs and then relaunches itself
 * for the following section or opens the summary screen. Answers travel between sections as one
 * JSON string: each instance prefills its views from it and writes its own values on top before
 * passing it on. Each top-level field is recorded in seven parallel lists, subfields of list rows
 * go into a second set keyed by row UUID, and attached files go into a third set keyed by their
 * container view. Gallery picks and camera shots are uploaded through RetrofitListAPI and come
 * back in onResponseAPI, while camera files and shared documents are collected in onResume from
 * static fields of other activities.
 */
package com.melvonix.dhome.v2.createform

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView

import androidx.cardview.widget.CardView

import com.melvonix.android.dhome.data.api.DHomeRestClient
import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.v2.retrofitv2.Options
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitListAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitPOJO
import com.melvonix.dhome.v2.retrofitv2.Subfield
import com.melvonix.dhome.v2.utils.Calligrapher
import com.melvonix.dhome.v2.utils.camera.CameraTextureActivity
import com.melvonix.dhome.v2.utils.document.ShareDocument
import com.bumptech.glide.Glide
import com.esafirm.imagepicker.features.ImagePicker
import com.google.gson.GsonBuilder
import com.jaeger.library.StatusBarUtil

import kotlinx.android.synthetic.main.v2_activity_createform.*

import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.StringTokenizer
import java.util.UUID

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

import org.json.JSONArray
import org.json.JSONObject

import retrofit2.Response

/**
 * Implements RetrofitCallAPI.CallBack so that uploads started with this activity as callback
 * report back to onResponseAPI.
 */
class CreateFormActivity : DHomeBaseActivity(), RetrofitCallAPI.CallBack {

    /**
     * The get* values are copied from intent extras in onCreate and handed unchanged, apart from
     * getSection and the answers, to every next or previous instance, so each screen in the chain
     * sees the same form config, names and version.
     */
    private lateinit var getFormName: String
    private lateinit var getApplicationUUID: String
    private lateinit var getTypeUUID: String
    private lateinit var getFormConfig: String
    /**
     * JSON object text of all answers saved so far, keyed by field name; prefilling reads it and
     * saveResult starts from it, so answers from other sections survive each step.
     */
    private lateinit var getResult: String
    /**
     * Zero-based index into formConfig.sections; 0 is the first section, where Back leaves the
     * form instead of relaunching.
     */
    private var getSection: Int = 0
    private lateinit var getDeclarationText: String
    private lateinit var getVersion: String

    /**
     * Parsed from getFormConfig in onCreate; the builders dereference it with !!, so a config
     * without sections fails in createProgress.
     */
    private var formConfig: RetrofitPOJO? = null

    /**
     * Set by createProgress when the one-based section number equals the section count minus one;
     * saveResult then opens CreateFormSummaryActivity instead of another section.
     */
    private var goSummary = false
    /**
     * Tracks restored rows for the list field being built; it stays false when nothing was saved,
     * and addListField then adds one empty row.
     */
    private var firstAdded = false
    /**
     * Copied from the last tapped file field; false means a new upload replaces that field's
     * existing attachments and hides its add button.
     */
    private var fileMultiple = false
    /**
     * Routes an upload reply: true files it under a top-level file field, false fills a file
     * subfield inside a list row.
     */
    private var fileUpload = false

    /**
     * Container of the file field whose add button was tapped last; new attachments are filed
     * under this view.
     */
    private var selectedfileViewGroup: LinearLayout? = null
    /**
     * These four hold the views of the list-row attachment whose upload button was tapped last;
     * they are lateinit, so they are only read after that tap has set them.
     */
    private lateinit var listAttachmentEditText: EditText
    private lateinit var listAttachmentImageView: ImageView
    private lateinit var listAttachmentCardView: CardView
    private lateinit var listAttachmentFrameLayout: FrameLayout
    /**
     * Rows container of the list field built most recently; addListField reads it right after
     * setting it while restoring saved rows.
     */
    private lateinit var listViewGroup: LinearLayout
    internal var addButton: TextView? = null

    /**
     * Parallel lists with one entry per top-level field and one per list row; index i in each list
     * describes the same entry and saveResult walks them by index, so every add and remove must
     * touch all seven together.
     */
    private var itemUUIDArray: MutableList<String> = ArrayList()
    private var itemViewArray: MutableList<View> = ArrayList()
    private var itemRequiredArray: MutableList<Boolean> = ArrayList()
    private var itemNameArray: MutableList<String> = ArrayList()
    private var itemTypeArray: MutableList<String> = ArrayList()
    private var itemEditTextArray: MutableList<EditText> = ArrayList()
    private var itemTextViewArray: MutableList<TextView> = ArrayList()

    /**
     * Parallel lists for subfields of list rows; listItemUUIDArray holds the row UUID that links
     * each subfield to its row entry in itemUUIDArray, and listItemViewArray holds the row's
     * container.
     */
    private var listItemUUIDArray: MutableList<String> = ArrayList()
    private var listItemViewArray: MutableList<View> = ArrayList()
    private var listItemRequiredArray: MutableList<Boolean> = ArrayList()
    private var listItemNameArray: MutableList<String> = ArrayList()
    private var listItemTypeArray: MutableList<String> = ArrayList()
    private var listItemEditTextArray: MutableList<EditText> = ArrayList()
    private var listItemTextViewArray: MutableList<TextView> = ArrayList()

    /**
     * Parallel lists of attached files; attachmentViewArray holds the container of the owning file
     * field, which is how refreshAttachment and saveResult pick one field's files out of the
     * shared lists.
     */
    internal var attachmentViewArray = ArrayList<LinearLayout>()
    internal var attachmentIDArray = ArrayList<String>()
    internal var attachmentNameArray = ArrayList<String>()
    internal var attachmentTypeArray = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v2_activity_createform)

        // Transparent status bar
        StatusBarUtil.setTransparent(this@CreateFormActivity)

        // From API 23 on, dark status bar icons are requested so they stay visible over the
        // transparent bar; assigning the flag replaces any other system UI flags on the decor
        // view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val decor = window.decorView
            decor.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        // Add font
        Calligrapher(this@CreateFormActivity).setFont(this)

        // Get intent extras
        getFormName = intent.getStringExtra("getFormName")
        // The extras are read without defaults, except getSection, which falls back to 0, the
        // first section.
        getApplicationUUID = intent.getStringExtra("getApplicationUUID")
        getTypeUUID = intent.getStringExtra("getTypeUUID")
        getSection = intent.getIntExtra("getSection", 0)
        getFormConfig = intent.getStringExtra("getFormConfig")
        getResult = intent.getStringExtra("getResult")
        getDeclarationText = intent.getStringExtra("getDeclarationText")
        getVersion = intent.getStringExtra("getVersion")

        changeIconColor(this@CreateFormActivity, leftIcon, R.color.blackColor)

        // Back button
        leftIcon.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onBackPressed()
            }
        })
        backTextView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onBackPressed()
            }
        })

        titleTextView.text = getFormName

        // Get form configuration
        val gson = GsonBuilder().create()
        // Each section is a new activity instance, so the whole form definition is parsed again
        // from the same string on every screen.
        formConfig = gson.fromJson<RetrofitPOJO>(getFormConfig, RetrofitPOJO::class.java)

        // The progress header is added to viewGroupLinearLayout before any field, so it stays
        // above the section's inputs.
        createProgress()
        createForm()

        // Next button
        nextButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Next moves on only when every check in saveResult passes; otherwise it shows a
                // toast and stays.
                saveResult()
            }
        })
    }

    override fun onBackPressed() {
        // Going back starts a fresh instance for the previous section instead of returning to an
        // old one, because forward navigation finishes each screen. The answers passed back are
        // the ones this screen received, so edits made on the current section are not carried
        // back.
        if (getSection != 0) {
            getSection--
            val intent = Intent(this@CreateFormActivity, CreateFormActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.putExtra("getFormName", getFormName)
            intent.putExtra("getApplicationUUID", getApplicationUUID)
            intent.putExtra("getTypeUUID", getTypeUUID)
            intent.putExtra("getSection", getSection)
            intent.putExtra("getFormConfig", getFormConfig)
            intent.putExtra("getResult", getResult)
            intent.putExtra("getDeclarationText", getDeclarationText)
            intent.putExtra("getVersion", getVersion)
            startActivity(intent)
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            finish()
        } else {
            // At the first section the default back behaviour applies, with the same fade
            // animation as the other transitions.
            super.onBackPressed()
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }
    }

    override fun onResume() {
        super.onResume()
        // cameraResult runs first, so images shot in CameraTextureActivity are uploaded as soon as
        // this screen is back in front.
        cameraResult()
        // ShareDocument leaves the chosen document's UUID and name in its static fields; a
        // non-empty UUID means a document was picked since the last resume.
        if (ShareDocument.shareDocumentUUID != null && ShareDocument.shareDocumentUUID!!.isNotEmpty()) {
            if (!fileMultiple) {
                // Walking the indices from the end lets removeAt drop every match without skipping
                // the element that slides into a freed slot.
                for (i in attachmentViewArray.indices.reversed()) {
                    if (attachmentViewArray[i] == selectedfileViewGroup) {
                        attachmentViewArray.removeAt(i)
                        attachmentIDArray.removeAt(i)
                        attachmentNameArray.removeAt(i)
                        attachmentTypeArray.removeAt(i)
                    }
                }
                // A single-file field hides its add button once it holds a file; the delete
                // handler in refreshAttachment shows it again.
                addButton!!.visibility = View.INVISIBLE
            }

            attachmentViewArray.add(selectedfileViewGroup!!)
            attachmentIDArray.add(ShareDocument.shareDocumentUUID!!)
            attachmentNameArray.add(ShareDocument.shareDocumentName!!)
            // Shared documents are tagged "pdf", which refreshAttachment labels with a .pdf name.
            attachmentTypeArray.add("pdf")

            refreshAttachment(selectedfileViewGroup!!)

            // Clearing the UUID stops the same document from being attached again on the next
            // resume; the name field is left as it is.
            ShareDocument.shareDocumentUUID = null
        }
    }

    private fun cameraResult() {
        // CameraTextureActivity keeps captured file paths in a static list; each path is uploaded
        // once as an image with its own random UUID.
        if (null != CameraTextureActivity.cameraFileArray && CameraTextureActivity.cameraFileArray!!.size > 0) {
            for (i in 0 until CameraTextureActivity.cameraFileArray!!.size) {
                val cameraImageFile = File(CameraTextureActivity.cameraFileArray!![i])
                val myUUID = UUID.randomUUID().toString()

                uploadMedia(
                    cameraImageFile, myUUID, "Image"
                )
            }
            // Both static lists are emptied after the uploads are queued, so a later resume does
            // not upload the same shots again.
            CameraTextureActivity.cameraFileArray!!.clear()
            CameraTextureActivity.cameraBitmapArray!!.clear()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only results that ImagePicker recognises are handled here; all results still go on to
        // the superclass.
        if (ImagePicker.shouldHandle(requestCode, resultCode, data)) {
            val images = ImagePicker.getImages(data)
            // optionList limits the picker to one image, but every returned path is uploaded.
            for (i in images.indices) {
                val path = images[i].path

                val file = File(path)
                val myUUID = UUID.randomUUID().toString()
                uploadMedia(file, myUUID, "Image")
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun uploadMedia(file: File, uuid: String, type: String) {
        val part = MultipartBody.Part.createFormData(
            "file", file.name, RequestBody.create(
                MediaType.parse("image/*"), file
            )
        )

        // Call service
        RetrofitListAPI.uploadFormAttachmentAPI(
            this@CreateFormActivity, this, uuid, part, true
        )
    }

    private fun createProgress() {

        // Total number of sections
        val total = formConfig!!.sections!!.size
        // current is one-based: at getSection 0 of a four-section form the bar shows 1 of 4 and
        // the text ends in "1/4".
        val current = getSection + 1
        val sectionName = formConfig!!.sections!![getSection].name

        // Add status view
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val statusView = inflater.inflate(
            R.layout.v2_form_progress, findViewById<View>(R.id.custom) as ViewGroup?
        )

        val progressBar = statusView.findViewById<ProgressBar>(R.id.progressBar)
        val progressTextView = statusView.findViewById<TextView>(R.id.progressTextView)
        val progressName = statusView.findViewById<TextView>(R.id.progressName)
        progressBar.max = total
        progressBar.progress = current
        progressTextView.text = getString(R.string.form_completion) + " " + current + "/" + total
        progressName.text = sectionName

        // Calligrapher
        Calligrapher(this@CreateFormActivity).setFont(statusView)

        viewGroupLinearLayout.addView(statusView)

        // With four sections, getSection 2 gives current 3, which equals the total minus one, so
        // Next on that screen opens the summary.
        if (current == total - 1) goSummary = true
    }

    private fun createForm() {
        val section = formConfig!!.sections!![getSection]

        // Any exception while building, such as a field without a name or description reaching a
        // !!, shows an error toast and leaves through onBackPressed.
        try {
            for (i in section.fields!!.indices) {
                val fields = section.fields!![i]

                val field_name = fields.field_name
                // A field without a type name throws here and aborts the whole section through the
                // catch below.
                val field_type = fields.field_type!!.field_type_name!!
                val field_desc = fields.field_desc
                val field_multiple = fields.field_type!!.multiple ?: false
                val field_file_type = fields.field_type!!.file_type ?: ""
                val field_data = fields.data

                // A missing is_required counts as required, while a missing enabled flag counts as
                // disabled and the field is skipped.
                val field_is_required = fields.is_required ?: true
                val field_enabled = if (fields.enabled != null) fields.enabled!! else false

                if (field_enabled) {

                    // Types are matched by substring in this order and the first match wins:
                    // "datetime" takes the date branch, where addDateTimeField sees both words,
                    // and a type matching none of the words becomes a plain text field.
                    if (field_type.contains("date")) {

                        addDateTimeField(
                            viewGroupLinearLayout,
                            field_name!!,
                            field_desc!!,
                            field_type,
                            field_is_required,
                            null,
                            JSONObject()
                        )

                    } else if (field_type.contains("time")) {

                        addDateTimeField(
                            viewGroupLinearLayout,
                            field_name!!,
                            field_desc!!,
                            field_type,
                            field_is_required,
                            null,
                            JSONObject()
                        )

                    } else if (field_type.contains("select")) {

                        addDropDownField(
                            viewGroupLinearLayout,
                            field_name!!,
                            field_desc!!,
                            field_type,
                            field_is_required,
                            fields.field_type!!.options,
                            null,
                            JSONObject()
                        )

                    } else if (field_type.contains("file")) {

                        // Top-level file fields take no listUUID and always register their own
                        // top-level entry.
                        addAttachmentField(
                            viewGroupLinearLayout,
                            field_name!!,
                            field_desc!!,
                            field_type,
                            field_is_required,
                            field_multiple,
                            field_file_type
                        )

                    } else if (field_type.contains("payment")) {

                        addPaymentField(
                            viewGroupLinearLayout,
                            field_name!!,
                            field_desc!!,
                            field_type,
                            field_is_required,
                            field_data,
                            null
                        )

                    } else if (field_type.contains("list")) {

                        // The list field registers one top-level entry per row; its row layout
                        // comes from field_type.subfields.
                        addListField(
                            viewGroupLinearLayout,
                            field_name!!,
                            field_desc!!,
                            field_type,
                            field_is_required,
                            fields.field_type!!.subfields
                        )

                    } else {

                        addTextField(
                            viewGroupLinearLayout,
                            field_name!!,
                            field_desc!!,
                            field_type,
                            field_is_required,
                            null,
                            JSONObject()
                        )
                    }
                }
            }
        } catch (e: Exception) {
            showToastMessage(getString(R.string.error_forms))
            onBackPressed()
        }

    }

    /**
     * Appends one entry to all seven top-level lists at once, keeping them the same length so
     * index i stays aligned across them.
     */
    private fun addArrayItem(
        uuid: String,
        view: View,
        required: Boolean,
        name: String,
        type: String,
        editText: EditText,
        textView: TextView
    ) {
        itemUUIDArray.add(uuid)
        itemViewArray.add(view)
        itemRequiredArray.add(required)
        itemNameArray.add(name)
        itemTypeArray.add(type)
        itemEditTextArray.add(editText)
        itemTextViewArray.add(textView)
    }

    // Add a basic text field; number and phone types get a numeric keyboard
    private fun addTextField(
        linearLayout: LinearLayout,
        name: String,
        desc: String,
        type: String,
        required: Boolean,
        listUUID: String?,
        previousDetails: JSONObject
    ) {
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val statusView = inflater.inflate(
            R.layout.v2_form_text, findViewById<View>(R.id.custom) as ViewGroup?
        )

        val textView = statusView.findViewById<TextView>(R.id.textView)
        val editText = statusView.findViewById<EditText>(R.id.editText)

        editText.hint = getString(R.string.type_in_your) + " " + desc.toLowerCase()
        textView.text = desc

        // Any type containing "number" or "phone" gets a numeric keyboard; the value is still
        // stored as text.
        if (type.contains("number") || type.contains("phone")) {
            editText.inputType = InputType.TYPE_CLASS_NUMBER
        }
        // Calligrapher
        Calligrapher(this@CreateFormActivity).setFont(statusView)
        linearLayout.addView(statusView)

        // A null listUUID marks a top-level field: it gets its own UUID and is prefilled from the
        // saved answers.
        if (null == listUUID) {
            // Add view element
            val uuid = UUID.randomUUID().toString()
            addArrayItem(uuid, statusView, required, name, type, editText, textView)

            // Get data from JSONObject
            try {
                // getString throws when the name is absent or the answers are not valid JSON; the
                // empty catch then leaves the field blank.
                val getJSONObject = JSONObject(getResult)
                editText.setText(getJSONObject.getString(name))

            } catch (e: Exception) {
            }
        } else {

            // Add view element
            listItemUUIDArray.add(listUUID)
            // For a subfield the entry is tied to its row by listUUID, the row container is stored
            // as its view, and the prefill comes from that row's saved object.
            listItemViewArray.add(linearLayout)
            listItemRequiredArray.add(required)
            listItemNameArray.add(name)
            listItemTypeArray.add(type)
            listItemEditTextArray.add(editText)
            listItemTextViewArray.add(textView)

            // Get data from previousDetails
            try {
                editText.setText(previousDetails.getString(name))

            } catch (e: Exception) {
            }

        }

    }

    // Add a date, time or datetime field
    private fun addDateTimeField(
        linearLayout: LinearLayout,
        name: String,
        desc: String,
        type: String,
        required: Boolean,
        listUUID: String?,
        previousDetails: JSONObject
    ) {
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val statusView = inflater.inflate(
            R.layout.v2_form_datetime, findViewById<View>(R.id.custom) as ViewGroup?
        )

        val textView = statusView.findViewById<TextView>(R.id.textView)
        val editText = statusView.findViewById<EditText>(R.id.editText)
        // The date hint and the layout's own icon stay unless the type names time.
        var hint = getString(R.string.forms_choose_date)
        val calendarIcon = statusView.findViewById<ImageView>(R.id.calenderIcon)

        // A type with both "date" and "time" counts as date-time and gets the date-time hint with
        // the calendar icon; a time-only type gets the clock icon.
        if (type.contains("date") && type.contains("time")) {
            hint = getString(R.string.forms_choose_date_time)
            calendarIcon.setImageResource(R.drawable.v2_ic_calendar)
        } else if (type.contains("time")) {
            hint = getString(R.string.forms_choose_time)
            calendarIcon.setImageResource(R.drawable.v2_ic_time)
        }

        editText.hint = hint
        textView.text = desc

        // Calligrapher
        Calligrapher(this@CreateFormActivity).setFont(statusView)
        linearLayout.addView(statusView)

        // The type is checked on every tap to choose one of three pickers, each of which writes
        // its text straight into the field that saveResult later reads.
        editText.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (type.contains("date") && type.contains("time")) {
                    openDateTime(editText)
                } else if (type.contains("time")) {
                    openTime(editText)
                } else {
                    openDate(editText)
                }
            }
        })

        if (null == listUUID) {
            // Add view element
            val uuid = UUID.randomUUID().toString()
            addArrayItem(uuid, statusView, required, name, type, editText, textView)

            // Get data from JSONObject
            try {
                val getJSONObject = JSONObject(getResult)
                editText.setText(getJSONObject.getString(name))

            } catch (e: Exception) {
            }

        } else {

            // Add view element
            listItemUUIDArray.add(listUUID)
            listItemViewArray.add(linearLayout)
            listItemRequiredArray.add(required)
            listItemNameArray.add(name)
            listItemTypeArray.add(type)
            listItemEditTextArray.add(editText)
            listItemTextViewArray.add(textView)

            // Get data from previousDetails
            try {
                editText.setText(previousDetails.getString(name))

            } catch (e: Exception) {
            }
        }

    }

    // Show date dialog
    private fun openDate(value: EditText) {
        // The picker opens on the current day. Its month is zero-based, so picking the third month
        // on day 7 writes a four-digit year followed by "-03-07".
        val myCalendar = Calendar.getInstance()
        val currentYear = myCalendar.get(Calendar.YEAR)
        val currentMonth = myCalendar.get(Calendar.MONTH)
        val currentDay = myCalendar.get(Calendar.DAY_OF_MONTH)
        DatePickerDialog(
            this, DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
                value.setText(String.format("%04d-%02d-%02d", year, month + 1, dayOfMonth))
            }, currentYear, currentMonth, currentDay
        ).show()
    }

    // Show time dialog
    private fun openTime(value: EditText) {
        // The picker runs in 12-hour mode and the text uses the default locale with pattern "hh:mm
        // a", so picking 14:05 writes "02:05 PM" in an English locale.
        val myCalendar = Calendar.getInstance()
        val hour = myCalendar.get(Calendar.HOUR_OF_DAY)
        val minute = myCalendar.get(Calendar.MINUTE)
        TimePickerDialog(
            this, TimePickerDialog.OnTimeSetListener { _, selectedHour, selectedMinute ->
                myCalendar.set(Calendar.HOUR_OF_DAY, selectedHour)
                myCalendar.set(Calendar.MINUTE, selectedMinute)
                value.setText(SimpleDateFormat("hh:mm a", Locale.getDefault()).format(myCalendar.time))
            }, hour, minute, false
        ).show()
    }

    // Show date dialog and then call time dialog
    private fun openDateTime(value: EditText) {
        // The time picker opens only after a date is chosen and starts on the current hour,
        // because setting year, month and day keeps the time of day; cancelling the time step
        // leaves the field unchanged.
        val myCalendar = Calendar.getInstance()
        val currentYear = myCalendar.get(Calendar.YEAR)
        val currentMonth = myCalendar.get(Calendar.MONTH)
        val currentDay = myCalendar.get(Calendar.DAY_OF_MONTH)
        DatePickerDialog(
            this, DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
                val dateCalendar = Calendar.getInstance()
                dateCalendar.set(year, month, dayOfMonth)
                TimePickerDialog(
                    this@CreateFormActivity, TimePickerDialog.OnTimeSetListener { _, selectedHour, selectedMinute ->
                        dateCalendar.set(Calendar.HOUR_OF_DAY, selectedHour)
                        dateCalendar.set(Calendar.MINUTE, selectedMinute)
                        value.setText(
                            SimpleDateFormat("yyyy-MM-dd hh:mm a", Locale.getDefault()).format(dateCalendar.time)
                        )
                    }, dateCalendar.get(Calendar.HOUR_OF_DAY), dateCalendar.get(Calendar.MINUTE), false
                ).show()
            }, currentYear, currentMonth, currentDay
        ).show()
    }

    // Add a dropdown list
    private fun addDropDownField(
        linearLayout: LinearLayout,
        name: String,
        desc: String,
        type: String,
        required: Boolean,
        options: List<Options>?,
        listUUID: String?,
        previousDetails: JSONObject
    ) {
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val statusView = inflater.inflate(
            R.layout.v2_form_dropdown, findViewById<View>(R.id.custom) as ViewGroup?
        )

        // Labels and stored values are kept in two lists in the same order; the spinner shows
        // labels while the editText receives the matching value for saveResult.
        val arrayList = ArrayList<String>()
        val arrayValueList = ArrayList<String>()
        val textView = statusView.findViewById<TextView>(R.id.textView)
        val spinner = statusView.findViewById<Spinner>(R.id.spinner)
        val editText = statusView.findViewById<EditText>(R.id.editText)
        val hint = getString(R.string.forms_choose_available)

        editText.hint = hint
        textView.text = desc

        Calligrapher(this@CreateFormActivity).setFont(statusView)
        linearLayout.addView(statusView)

        // options!! makes a select field without options throw, which for a top-level field ends
        // in the createForm error path.
        for (i in options!!.indices) {
            arrayList.add(options[i].label!!)
            arrayValueList.add(options[i].value!!)
        }
        // The hint is the last entry and is hidden by the adapter
        arrayList.add(hint)
        // The hint's value is an empty string, so leaving the hint selected fails the required
        // check in saveResult.
        arrayValueList.add("")
        val spinnerAdapter = MySpinnerAdapter(
            this@CreateFormActivity, R.layout.v2_item_spinner, arrayList
        )
        spinner.adapter = spinnerAdapter
        // With three options the list has four entries; selecting index 3 shows the hint, while
        // the adapter reports only three rows to the dropdown.
        spinner.setSelection(arrayList.size - 1)
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Every selection, including one made by setSelection, copies that position's
                // value into the editText.
                editText.setText(arrayValueList[position])
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        if (null == listUUID) {
            // Add view element
            val uuid = UUID.randomUUID().toString()
            addArrayItem(uuid, statusView, required, name, type, editText, textView)

            // Get data from JSONObject
            try {
                val getJSONObject = JSONObject(getResult)
                val getString = getJSONObject.getString(name)
                // Prefill compares the saved string with the values. If several values match, the
                // last one ends up selected.
                for (y in arrayList.indices) {
                    if (getString == arrayValueList[y]) {
                        spinner.setSelection(y)
                    }
                }
            } catch (e: Exception) {

            }

        } else {

            // Add view element
            listItemUUIDArray.add(listUUID)
            listItemViewArray.add(linearLayout)
            listItemRequiredArray.add(required)
            listItemNameArray.add(name)
            listItemTypeArray.add(type)
            listItemEditTextArray.add(editText)
            listItemTextViewArray.add(textView)

            // Get data from previousDetails
            try {
                val getString = previousDetails.getString(name)
                for (y in arrayList.indices) {
                    if (getString == arrayValueList[y]) {
                        spinner.setSelection(y)
                    }
                }
            } catch (e: Exception) {

            }

        }
    }

    // Adapter for spinner
    inner class MySpinnerAdapter(
        context: Context, textViewResourceId: Int, objects: List<String>
    ) : ArrayAdapter<String>(context, textViewResourceId, objects) {
        /**
         * Reports one row fewer than it holds, so the trailing hint entry can be selected from
         * code yet never appears in the dropdown list.
         */
        override fun getCount(): Int {
            val count = super.getCount()
            return count - 1
        }
    }

    // Add an attachment
    private fun addAttachmentField(
        linearLayout: LinearLayout,
        name: String,
        desc: String,
        type: String,
        required: Boolean,
        multiple: Boolean,
        document: String
    ) {
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val statusView = inflater.inflate(
            R.layout.v2_form_file, findViewById<View>(R.id.custom) as ViewGroup?
        )

        // addButton is a single field. It holds the button of the last file field built until an
        // add button is tapped, and then that one. onResume, onResponseAPI and the delete handler
        // hide and show that button.
        addButton = statusView.findViewById(R.id.addButton)
        val textView = statusView.findViewById<TextView>(R.id.textView)
        val viewGroup = statusView.findViewById<LinearLayout>(R.id.viewGroup)
        val editText = statusView.findViewById<EditText>(R.id.editText)

        // A file_type containing "document" chooses the shared-document flow; anything else,
        // including an empty file type, chooses the image upload dialog.
        if (document.contains("document")) {
            addButton!!.text = "+ " + getString(R.string.add_document)
        } else {
            addButton!!.text = "+ " + getString(R.string.add_image)
        }
        textView.text = desc

        Calligrapher(this@CreateFormActivity).setFont(statusView)
        linearLayout.addView(statusView)

        // The tap records which field the next upload belongs to. These fields stay set until
        // another add button is tapped, so an upload reply is filed under the last tapped field.
        addButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                fileUpload = true
                fileMultiple = multiple
                selectedfileViewGroup = viewGroup
                // addButton now points at the tapped button, so later hides and shows act on this
                // field's button.
                addButton = v as TextView

                if (document.contains("document")) {
                    val i = Intent(this@CreateFormActivity, ShareDocument::class.java)
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(i)
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out)

                } else {
                    optionList(this@CreateFormActivity, this@CreateFormActivity)
                }
            }
        })

        // Add view element
        val uuid = UUID.randomUUID().toString()
        // Registered as one top-level entry whose view is statusView; saveResult finds the file
        // container inside it through R.id.viewGroup.
        addArrayItem(uuid, statusView, required, name, type, editText, textView)

        // Get data from JSONObject
        try {
            val getJSONObject = JSONObject(getResult)
            val getString = getJSONObject.getString(name)

            // The saved value is a JSON array of objects with file_uuid, file_name and file_type;
            // a missing key or bad JSON stops the restore at that item, and files already added
            // stay in the lists.
            val getJSONArray = JSONArray(getString)

            for (y in 0 until getJSONArray.length()) {

                val getJSONObject2 = JSONObject(getJSONArray.getString(y))
                val fileAPIName = getJSONObject2.getString("file_uuid")
                val originalName = getJSONObject2.getString("file_name")
                val fileAPIType = getJSONObject2.getString("file_type")

                attachmentViewArray.add(viewGroup)
                attachmentIDArray.add(fileAPIName)
                attachmentNameArray.add(originalName)
                attachmentTypeArray.add(fileAPIType)
            }

            // The container is only redrawn when the whole array has been read.
            refreshAttachment(viewGroup)

        } catch (e: Exception) {
        }

    }

    /**
     * Rebuilds one container from the shared lists: all rows are dropped, then one row is inflated
     * for each file whose owner is this container.
     */
    private fun refreshAttachment(viewGroup: LinearLayout) {
        viewGroup.removeAllViews()

        for (y in 0 until attachmentIDArray.size) {
            if (attachmentViewArray[y] == viewGroup) {

                val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                val statusView = inflater.inflate(
                    R.layout.v2_form_file_view, viewGroup, false
                )

                val imgViewerTextView = statusView.findViewById<TextView>(R.id.label)
                val documentViewerTextview = statusView.findViewById<TextView>(R.id.label2)
                val deleteImageView = statusView.findViewById<ImageView>(R.id.delete)

                // The number comes from the global index, not the position within this field: if
                // the first two files belong to another field, this field's first file is labelled
                // Supporting_document_3.
                val getCount = y + 1
                // Only the "img" tag gives a .jpg label; "pdf" and any other restored type give
                // .pdf.
                if (attachmentTypeArray[y] == "img") {
                    imgViewerTextView.text = "Supporting_document_" + getCount + ".jpg"
                } else {
                    imgViewerTextView.text = "Supporting_document_" + getCount + ".pdf"
                }
                documentViewerTextview.text = attachmentNameArray[y]

                // Underline
                imgViewerTextView.paintFlags = Paint.UNDERLINE_TEXT_FLAG

                // Open the uploaded file
                val fileUUID = attachmentIDArray[y]
                // Tapping the label opens the file URL, built from the REST base URL and the file
                // UUID, with whichever app handles ACTION_VIEW for it.
                imgViewerTextView.setOnClickListener {
                    val viewIntent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(DHomeRestClient.BASE_URL + "/files/" + fileUUID)
                    )
                    startActivity(viewIntent)
                }
                // Remove the attachment with this file uuid and redraw the list
                deleteImageView.setOnClickListener {
                    viewGroup.removeView(statusView)
                    // The file is looked up by its uuid, so another file with the same name stays.
                    val index = attachmentIDArray.indexOf(fileUUID)
                    if (index >= 0) {
                        attachmentViewArray.removeAt(index)
                        attachmentIDArray.removeAt(index)
                        attachmentNameArray.removeAt(index)
                        attachmentTypeArray.removeAt(index)
                    }
                    // The shared addButton is shown again, which is the button of the last tapped
                    // or, failing that, the last built file field.
                    addButton?.visibility = View.VISIBLE
                    // Redrawing renumbers the remaining labels from their new global indices.
                    refreshAttachment(viewGroup)
                }

                // Calligrapher
                Calligrapher(this@CreateFormActivity).setFont(statusView)

                viewGroup.addView(statusView)
            }
        }

    }

    // Add a payment field
    private fun addPaymentField(
        linearLayout: LinearLayout,
        name: String,
        desc: String,
        type: String,
        required: Boolean,
        data: String?,
        listUUID: String?
    ) {
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val statusView = inflater.inflate(
            R.layout.v2_form_payment, findViewById<View>(R.id.custom) as ViewGroup?
        )

        val amountView = statusView.findViewById<LinearLayout>(R.id.amountView)
        val textView = statusView.findViewById<TextView>(R.id.textView)
        val editText = statusView.findViewById<EditText>(R.id.editText)

        val descView = statusView.findViewById<EditText>(R.id.descView)

        // This UUID is only used for top-level payment fields; subfields use the row's listUUID.
        val uuid = UUID.randomUUID().toString()

        // A type containing "text" shows the description view instead of an amount, and that text
        // becomes the field's value.
        if (type.contains("text")) {

            amountView.visibility = View.GONE
            descView.visibility = View.VISIBLE

            if (null != data) {
                descView.setText(data)
            } else {
                // A text payment without data shows the empty_section string.
                descView.setText(getString(R.string.empty_section))
            }

            if (null == listUUID) addArrayItem(uuid, statusView, required, name, type, descView, textView)

        } else {

            amountView.visibility = View.VISIBLE
            descView.visibility = View.GONE

            if (null != data) {
                // Amounts are shown with an "RM " prefix, which saveResult strips before storing;
                // data "12.5" is shown as "RM 12.50".
                editText.setText("RM " + changeAmount(data))
            } else {
                editText.setText("RM 0.00")
            }

            if (null == listUUID) addArrayItem(uuid, statusView, required, name, type, editText, textView)
        }
        textView.text = desc

        Calligrapher(this@CreateFormActivity).setFont(statusView)
        linearLayout.addView(statusView)

        // Clicks on the amount do nothing
        editText.setOnClickListener { }

        // Payment fields are never prefilled from saved answers. A subfield registers descView or
        // editText by the same type test, so saveResult reads whichever view is shown.
        if (null != listUUID) {

            // Add view element
            listItemUUIDArray.add(listUUID)
            listItemViewArray.add(linearLayout)
            listItemRequiredArray.add(required)
            listItemNameArray.add(name)
            listItemTypeArray.add(type)
            listItemEditTextArray.add(if (type.contains("text")) descView else editText)
            listItemTextViewArray.add(textView)

        }

    }

    /**
     * Pads an amount string to two decimals using the dot as separator: "12.5" becomes "12.50" and
     * "12.50" stays as is, "12" has no second token so nextToken throws and the catch gives
     * "12.00", and an empty string gives "0.00".
     */
    private fun changeAmount(price: String): String {
        var amount = price
        try {
            val getTokenize = StringTokenizer(amount, ".")
            val getCents: String?
            val getMoney = getTokenize.nextToken()
            getCents = getTokenize.nextToken()

            if (getCents!!.length == 1) {
                amount = "$amount" + "0"
            }
        } catch (e: Exception) {
            val priceLength = price.length
            if (priceLength > 0) {
                amount = "$amount" + ".00"
            } else {
                amount = "0.00"
            }
        }

        return amount
    }

    // Add a list field
    private fun addListField(
        linearLayout: LinearLayout,
        name: String,
        desc: String,
        type: String,
        required: Boolean,
        subfields: List<Subfield>?
    ) {
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val statusView = inflater.inflate(
            R.layout.v2_form_list, findViewById<View>(R.id.custom) as ViewGroup?
        )

        val textView = statusView.findViewById<TextView>(R.id.textView)
        val editText = statusView.findViewById<EditText>(R.id.editText)
        // This local addButton shadows the class field, so list buttons never take part in the
        // file-field show and hide logic.
        val addButton = statusView.findViewById<TextView>(R.id.addButton)
        listViewGroup = statusView.findViewById(R.id.listViewGroup)
        textView.text = desc

        Calligrapher(this@CreateFormActivity).setFont(statusView)
        linearLayout.addView(statusView)

        // Each tap adds a new row with its own UUID: one top-level entry named after the list plus
        // a removable row of subfields linked by that UUID.
        addButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val uuid = UUID.randomUUID().toString()
                addArrayItem(uuid, statusView, required, name, type, editText, textView)
                addSubListField(statusView.findViewById<LinearLayout>(R.id.listViewGroup), true, subfields, uuid, JSONObject())
            }
        })

        firstAdded = false
        // Get data from JSONObject
        try {
            val getJSONObject = JSONObject(getResult)
            val getString = getJSONObject.getString(name)

            // The saved value is a JSON array with one object per row, each mapping subfield names
            // to their values.
            val getJSONArray = JSONArray(getString)

            for (i in 0 until getJSONArray.length()) {

                val getJSONObject2 = JSONObject(getJSONArray.getString(i))
                val uuid = UUID.randomUUID().toString()
                // Every restored row is a separate top-level entry sharing the list's name;
                // saveResult groups them back into one array under that name.
                addArrayItem(uuid, statusView, required, name, type, editText, textView)
                // The first restored row has no remove button and later rows do. firstAdded
                // is reset for each list field, so it tracks only this field's rows.
                addSubListField(listViewGroup, firstAdded, subfields, uuid, getJSONObject2)
                firstAdded = true
            }

        } catch (e: Exception) {
        }

        // When no saved row was restored, one empty row without a remove button is added, so the
        // list always shows at least one row.
        if (!firstAdded) {
            val uuid = UUID.randomUUID().toString()
            addArrayItem(uuid, statusView, required, name, type, editText, textView)
            addSubListField(listViewGroup, false, subfields, uuid, JSONObject())
        }
    }

    // Add a row of a list field
    private fun addSubListField(
        linearLayout: LinearLayout,
        edit: Boolean,
        fields: List<Subfield>?,
        uuid: String,
        previousDetails: JSONObject
    ) {

        // Builds one row of a list field: a sublayout whose subfields all register under the row's
        // UUID, with a remove button shown only when edit is true.
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val statusView = inflater.inflate(
            R.layout.v2_form_sublist, findViewById<View>(R.id.custom) as ViewGroup?
        )

        val buttonTextView = statusView.findViewById<TextView>(R.id.removeButton)
        val viewGroup = statusView.findViewById<LinearLayout>(R.id.sublistViewGroup)

        // edit false hides the remove button, which is how the first row of each list stays fixed.
        if (!edit) {
            buttonTextView.visibility = View.GONE
        } else {
            buttonTextView.visibility = View.VISIBLE
        }

        buttonTextView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The remove tap drops the row view and then the first top-level entry carrying
                // this row's UUID, so saveResult no longer emits the row.
                linearLayout.removeView(statusView)

                for (y in 0 until itemUUIDArray.size) {
                    if (itemUUIDArray[y] == uuid) {
                        itemUUIDArray.removeAt(y)
                        itemViewArray.removeAt(y)
                        itemRequiredArray.removeAt(y)
                        itemNameArray.removeAt(y)
                        itemTypeArray.removeAt(y)
                        itemEditTextArray.removeAt(y)
                        itemTextViewArray.removeAt(y)
                        return
                    }
                }

                for (i in fields!!.indices) {
                    for (x in 0 until listItemViewArray.size) {
                        if (listItemViewArray[x] == viewGroup) {
                            listItemUUIDArray.removeAt(x)
                            listItemViewArray.removeAt(x)
                            listItemRequiredArray.removeAt(x)
                            listItemNameArray.removeAt(x)
                            listItemTypeArray.removeAt(x)
                            listItemEditTextArray.removeAt(x)
                            listItemTextViewArray.removeAt(x)
                            return
                        }
                    }
                }

            }
        })

        // fields!! and the !! on each subfield's name, is_required, type and enabled make all four
        // mandatory, unlike the defaults used for top-level fields.
        for (i in fields!!.indices) {
            val fields2 = fields[i]

            val field_name = fields2.field_name!!
            val field_is_required = fields2.is_required!!
            val field_type = fields2.field_type!!.field_type_name!!
            val field_enabled = fields2.enabled

            if (field_enabled!!) {

                // Same substring dispatch as createForm, except that files become list attachments
                // and a list type falls through to a text field; every subfield uses its name as
                // its label.
                if (field_type.contains("date")) {

                    addDateTimeField(
                        viewGroup, field_name, field_name, field_type, field_is_required, uuid, previousDetails
                    )

                } else if (field_type.contains("time")) {

                    addDateTimeField(
                        viewGroup, field_name, field_name, field_type, field_is_required, uuid, previousDetails
                    )

                } else if (field_type.contains("file")) {

                    addListAttachmentField(
                        viewGroup, field_name, field_name, field_type, field_is_required, uuid, previousDetails
                    )

                } else if (field_type.contains("select")) {

                    addDropDownField(
                        viewGroup,
                        field_name,
                        field_name,
                        field_type,
                        field_is_required,
                        fields2.field_type!!.options,
                        uuid,
                        previousDetails
                    )

                } else if (field_type.contains("payment")) {

                    addPaymentField(
                        viewGroup,
                        field_name,
                        field_name,
                        field_type,
                        field_is_required,
                        fields2.data,
                        uuid
                    )

                } else {

                    addTextField(
                        viewGroup, field_name, field_name, field_type, field_is_required, uuid, previousDetails
                    )
                }

            }

        }

        Calligrapher(this@CreateFormActivity).setFont(statusView)
        // The row is attached after its subfields are built, so it appears below rows added
        // earlier.
        linearLayout.addView(statusView)
    }

    // Add an attachment for list field
    private fun addListAttachmentField(
        linearLayout: LinearLayout,
        name: String,
        desc: String,
        type: String,
        required: Boolean,
        listUUID: String?,
        previousDetails: JSONObject
    ) {
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val statusView = inflater.inflate(
            R.layout.v2_form_list_attachment, findViewById<View>(R.id.custom) as ViewGroup?
        )

        val textView = statusView.findViewById<TextView>(R.id.textView)
        val editText = statusView.findViewById<EditText>(R.id.editText)
        val imageCardView = statusView.findViewById<CardView>(R.id.imageCardView)
        val imageFrameLayout = statusView.findViewById<FrameLayout>(R.id.imageFrameLayout)
        val imageView = statusView.findViewById<ImageView>(R.id.imageView)
        val uploadButtonFrameLayout = statusView.findViewById<FrameLayout>(R.id.uploadButtonFrameLayout)

        Calligrapher(this@CreateFormActivity).setFont(statusView)
        linearLayout.addView(statusView)

        // Add view element
        listItemUUIDArray.add(listUUID!!)
        // The editText holds the uploaded file's UUID, so saveResult stores that UUID as this
        // subfield's value.
        listItemViewArray.add(linearLayout)
        listItemRequiredArray.add(required)
        listItemNameArray.add(name)
        listItemTypeArray.add(type)
        listItemEditTextArray.add(editText)
        listItemTextViewArray.add(textView)

        // The tap points the shared list-attachment targets at this row's views and clears
        // fileUpload, so the upload reply fills this row.
        uploadButtonFrameLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                listAttachmentEditText = editText
                listAttachmentImageView = imageView
                listAttachmentCardView = imageCardView
                listAttachmentFrameLayout = imageFrameLayout
                fileUpload = false

                optionList(this@CreateFormActivity, this@CreateFormActivity)
            }
        })

        // Get uuid from previousDetails
        try {
            val getString = previousDetails.getString(name)
            editText.setText(getString)
            // A stored UUID shows a preview loaded with Glide from the files endpoint and swaps
            // the upload button frame for the image card.
            if (getString != null && getString.isNotEmpty()) {
                Glide.with(this@CreateFormActivity).load(DHomeRestClient.BASE_URL + "/files/" + getString)
                    .into(imageView)
                imageCardView.visibility = View.VISIBLE
                imageFrameLayout.visibility = View.GONE
            }

        } catch (e: Exception) {
        }

    }

    // Upload options dialog
    private fun optionList(context: Context, activity: Activity) {
        // Shows a full-width dialog at the bottom of the screen offering camera, gallery or
        // cancel; every choice closes the dialog first.
        val dialogView = LayoutInflater.from(context)
            .inflate(R.layout.v2_dialog_upload_photo, null)

        val dialog = Dialog(context, R.style.DialogTheme2)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(dialogView)
        dialog.window!!.setGravity(Gravity.BOTTOM)
        dialog.window!!.setLayout(
            android.view.ViewGroup.LayoutParams.MATCH_PARENT,
            android.view.ViewGroup.LayoutParams.WRAP_CONTENT
        )
        dialog.show()

        // Calligrapher
        Calligrapher(context).setViewFont(dialogView)

        val cameraTextView = dialog.findViewById<TextView>(R.id.cameraTextView)
        val galleryTextView = dialog.findViewById<TextView>(R.id.galleryTextView)
        val cancelTextView = dialog.findViewById<TextView>(R.id.cancelTextView)

        cancelTextView.setOnClickListener {
            dialog.cancel()
        }

        cameraTextView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialog.cancel()

                // The static camera lists are cleared and the capture flags set before launching,
                // so cameraResult in onResume later uploads only shots taken in this visit.
                CameraTextureActivity.cameraFileArray!!.clear()
                CameraTextureActivity.cameraBitmapArray!!.clear()
                CameraTextureActivity.cameraFace = false
                CameraTextureActivity.cameraFront = false
                CameraTextureActivity.cameraWaterMark = true

                val i = Intent(this@CreateFormActivity, CameraTextureActivity::class.java)
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(i)
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            }
        })

        galleryTextView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialog.cancel()

                // The picked image comes back through onActivityResult, which uploads it.
                ImagePicker.create(
                    this@CreateFormActivity
                ).folderMode(true) // set folder mode
                    .toolbarFolderTitle("Folder") // folder selection title
                    .toolbarImageTitle("Tap to select") // image selection title
                    .toolbarArrowColor(
                        getResources().getColor(R.color.whiteColor)
                    ) // Toolbar 'up' arrow color
                    .multi() // multi image mode
                    .limit(1) // max images can be selected
                    .showCamera(false) // hide camera
                    .imageDirectory("Camera") // captured image directory name
                    .theme(R.style.ImagePickerTheme)
                    .enableLog(false) // disabling log
                    .includeVideo(false)
                    .start() // start image picker activity
            }
        })

    }

    override fun onResponseAPI(
        response: Response<ResponseBody>?, api: String, success: Boolean
    ) {
        // Failed calls go to RetrofitListAPI's shared error handler, and nothing is added to the
        // form.
        if (!success) {

            RetrofitListAPI.onErrorResponseAPI(
                this@CreateFormActivity, this@CreateFormActivity, response
            )

        } else {

            val gson = GsonBuilder().create()
            // The body is read once as a string; this local getResult shadows the answers field.
            val getResult = response!!.body()!!.string()

            // Only upload replies are handled; the reply is parsed into RetrofitPOJO for its uuid
            // and name.
            if (api.equals("UploadAttachment")) {

                val getFile = gson.fromJson(getResult, RetrofitPOJO::class.java)

                // fileUpload comes from the last tapped upload button: true files the image under
                // selectedfileViewGroup, as onResume does for documents, tagged "img" instead of
                // "pdf".
                if (fileUpload) {

                    if (!fileMultiple) {
                        for (i in attachmentViewArray.indices.reversed()) {
                            if (attachmentViewArray[i] == selectedfileViewGroup) {
                                attachmentViewArray.removeAt(i)
                                attachmentIDArray.removeAt(i)
                                attachmentNameArray.removeAt(i)
                                attachmentTypeArray.removeAt(i)
                            }
                        }
                        addButton!!.visibility = View.INVISIBLE
                    }

                    attachmentViewArray.add(selectedfileViewGroup!!)
                    attachmentIDArray.add(getFile.uuid!!)
                    attachmentNameArray.add(getFile.name!!)
                    attachmentTypeArray.add("img")

                    refreshAttachment(selectedfileViewGroup!!)

                } else {

                    // For a list-row attachment the new UUID replaces any earlier one in that row,
                    // and the preview takes the place of the upload button.
                    listAttachmentEditText.setText(getFile.uuid)

                    Glide.with(this@CreateFormActivity).load(DHomeRestClient.BASE_URL + "/files/" + getFile.uuid)
                        .into(listAttachmentImageView)

                    listAttachmentCardView.visibility = View.VISIBLE
                    listAttachmentFrameLayout.visibility = View.GONE

                }

            }
        }

    }

    /**
     * Walks every top-level entry, turns labels of missing required fields red and collects values
     * into the saved answers keyed by field name; it moves on only when required fields and
     * required attachments are both satisfied.
     */
    private fun saveResult() {

        // Starting from the saved answers keeps values from earlier sections; names in this
        // section overwrite any existing keys.
        val mainJSONObject = JSONObject(getResult)
        // The rows of each list field, by field name.
        val getJSONArrays = LinkedHashMap<String, JSONArray>()

        var saveForm = true
        var saveAttachment = true
        // A list with two rows yields two entries with the list's name; each builds one object
        // from the subfields carrying its row UUID, and both objects land in one array under that
        // name.
        for (i in 0 until itemUUIDArray.size) {
            val id = itemUUIDArray[i]
            val name = itemNameArray[i]
            val required = itemRequiredArray[i]
            val type = itemTypeArray[i]
            var value = itemEditTextArray[i].text.toString()
            val textView = itemTextViewArray[i]

            if (type.contains("list")) {

                val getListObject = JSONObject()
                for (x in 0 until listItemUUIDArray.size) {
                    if (listItemUUIDArray[x] == id) {
                        val list_required = listItemRequiredArray[x]
                        val list_name = listItemNameArray[x]
                        var list_value = listItemEditTextArray[x].text.toString()
                        val list_textView = listItemTextViewArray[x]
                        val list_type = listItemTypeArray[x]

                        // Labels are reset to black first, so a field filled in since the last
                        // attempt loses its red colour.
                        list_textView.setTextColor(resources.getColor(R.color.blackColor))
                        // Payment values are never treated as missing, since they come from the
                        // config data rather than user input.
                        if (list_value.isEmpty() && list_required && !list_type.contains("payment")) {
                            list_textView.setTextColor(
                                resources.getColor(android.R.color.holo_red_light)
                            )
                            saveForm = false
                        }

                        if (list_type.contains("payment") && !list_type.contains("text")) {
                            // Only the exact "RM " prefix is removed, turning "RM 12.50" into
                            // "12.50"; text payments keep their description text.
                            list_value = list_value.replace("RM ", "")
                        }

                        getListObject.put(list_name, list_value)
                    }
                }

                // Each row goes into the array of its own list field, written after the loop.
                getJSONArrays.getOrPut(name) { JSONArray() }.put(getListObject)

            } else if (type.contains("file")) {

                val getJSONFile = JSONArray()

                // attachmentIDArray holds the files of every file field in this section. Only the
                // files attached to this field's container are checked and saved.
                val fileViewGroup = itemViewArray[i].findViewById<LinearLayout>(R.id.viewGroup)
                // A required file field fails when no file points at its container; saveAttachment
                // decides which error toast is shown below.
                if (required && !attachmentViewArray.contains(fileViewGroup)) {
                    saveAttachment = false
                }

                for (i in 0 until attachmentIDArray.size) {
                    if (attachmentViewArray[i] != fileViewGroup) continue

                    val jsonFileObject = JSONObject()
                    jsonFileObject.put("file_uuid", attachmentIDArray[i])
                    jsonFileObject.put("file_name", attachmentNameArray[i])
                    jsonFileObject.put("file_type", attachmentTypeArray[i])
                    jsonFileObject.put("application_uuid", getApplicationUUID)

                    getJSONFile.put(jsonFileObject)
                }

                mainJSONObject.put(name, getJSONFile)

            } else {
                textView.setTextColor(resources.getColor(R.color.blackColor))
                if (value.isEmpty() && required && !type.contains("payment")) {
                    textView.setTextColor(resources.getColor(android.R.color.holo_red_light))
                    saveForm = false
                }

                if (type.contains("payment") && !type.contains("text")) {
                    value = value.replace("RM ", "")
                }

                mainJSONObject.put(name, value)

            }

        }

        // List arrays are written after the loop, so all rows of a list are in place before its
        // key is set.
        for ((listName, getJSONArray) in getJSONArrays) {
            mainJSONObject.put(listName, getJSONArray)
        }

        // Next activity
        if (saveForm && saveAttachment) {
            // The next screen is a new instance of this activity for getSection plus one, or the
            // summary when goSummary is set, and this screen finishes.
            var intent = Intent(
                this@CreateFormActivity, CreateFormActivity::class.java
            )

            if (goSummary) {
                intent = Intent(this@CreateFormActivity, CreateFormSummaryActivity::class.java)
            }

            getSection++
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.putExtra("getFormName", getFormName)
            intent.putExtra("getApplicationUUID", getApplicationUUID)
            intent.putExtra("getTypeUUID", getTypeUUID)
            intent.putExtra("getSection", getSection)
            intent.putExtra("getFormConfig", getFormConfig)
            intent.putExtra("getResult", mainJSONObject.toString())
            intent.putExtra("getDeclarationText", getDeclarationText)
            intent.putExtra("getVersion", getVersion)
            startActivity(intent)
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            finish()

        } else {
            // When both checks fail, only the document message is shown.
            if (!saveAttachment) {
                showToastMessage(getString(R.string.error_document))
            } else {
                showToastMessage(getString(R.string.error_required_field))
            }

        }
    }

}
