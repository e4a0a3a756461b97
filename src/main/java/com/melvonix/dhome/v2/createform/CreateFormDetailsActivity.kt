/*
 * Shows a read-only summary of a submitted form application. The header, title and status badge
 * come from intent extras, and the body is built from the formData JSON. createForm walks the
 * sections and then their fields, and sends each field to a text, payment, attachment or list
 * renderer based on substrings of its type name. Each renderer inflates a row layout and appends
 * it to the section's summaryLinearLayout. Attachments are collected in three parallel lists
 * (type, id, section), which addAttachmentField consumes from shownAttachmentCount onward, so
 * fields must be rendered in JSON order. Text longer than four lines gets a "see more" link that
 * opens CreateFormDeclarationActivity with the full text.
 */
package com.melvonix.dhome.v2.createform

import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.melvonix.android.dhome.data.api.DHomeRestClient
import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.v2.dashboard.HomeFragment
import com.melvonix.dhome.v2.utils.Calligrapher
import com.melvonix.dhome.v2.utils.camera.ViewImageActivity
import com.melvonix.dhome.v2.utils.document.ViewPDFActivity
import com.bumptech.glide.Glide
import com.jaeger.library.StatusBarUtil
import kotlinx.android.synthetic.main.v2_activity_createformdetails.*
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.StringTokenizer
import java.util.TimeZone
import java.util.regex.Pattern

class CreateFormDetailsActivity : DHomeBaseActivity() {

    /**
     * file_type of the owning field for each attachment, parallel by index with attachmentIDArray
     * and attachmentSectionArray. A value containing "document" selects the PDF viewer and a .pdf
     * name; anything else is treated as an image.
     */
    var attachmentTypeArray = arrayListOf<String>()
    /**
     * Section index i from createForm for each attachment; addAttachmentField only renders entries
     * whose section matches the one it was given.
     */
    private var attachmentSectionArray = arrayListOf<Int>()
    /**
     * File ids as they appear in the field data, appended to BASE_URL + "/files/" to build viewer
     * and download URLs.
     */
    var attachmentIDArray = arrayListOf<String>()
    /**
     * Ids of images shown inside list subfields, added to by addListAttachmentField.
     */
    private var othersIDArray = arrayListOf<String>()
    // Number of entries in the attachment lists already shown under an earlier field.
    private var shownAttachmentCount = 0

    /**
     * setContentView must run before any synthetic view reference below, and createForm needs
     * viewGroupLinearLayout to exist because it appends every section there.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.v2_activity_createformdetails)
        StatusBarUtil.setTransparent(this)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val decor = window.decorView
            decor.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        Calligrapher(this).setFont(this)

        // Extras are platform strings; status, date, formData and declarationLabel go through
        // non-null calls below (toLowerCase, parsing, isNotEmpty), so the launching screen has to
        // supply them.
        val applicationID = intent.getStringExtra("application_id")
        intent.getStringExtra("id")
        val name = intent.getStringExtra("name")
        val date = intent.getStringExtra("date")
        val status = intent.getStringExtra("status")
        val reason = intent.getStringExtra("reason")
        val formData = intent.getStringExtra("formData")
        intent.getStringExtra("tracking")
        intent.getStringExtra("depositAmount")

        val declarationLabel = intent.getStringExtra("declarationLabel")

        changeIconColor(this, leftIcon, R.color.blackColor)

        leftIcon.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                onBackPressed()
            }
        })

        backTextView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                onBackPressed()
            }
        })

        titleTextView.text = name
        formTitle.text = name
        state.text = capitalize(status)
        // No separator is added, so an application id of 123 shows as "ID123".
        details.text = "ID" + applicationID
        // The extra must be in "yyyy-MM-dd HH:mm:ss" UTC form for changeTime to parse it.
        time.text = changeTime(date, "dd MMM yyyy, hh:mm aa")

        // The comparison is case-insensitive, so "APPROVED" and "Approved" both match. Any other
        // value, e.g. "rejected", falls through to the unresolved background.
        val statusLowerCase = status.toLowerCase()

        if (statusLowerCase == "approved") {
            state.setBackgroundResource(R.drawable.v2_state_resolved)
        } else if (statusLowerCase == "pending") {
            state.setBackgroundResource(R.drawable.v2_state_pending)
        } else if (statusLowerCase == "reset") {
            state.setBackgroundResource(R.drawable.v2_state_grey)
        } else {
            state.setBackgroundResource(R.drawable.v2_state_unresolved)
        }

        // Temperature and expiry flags override the status from the server
        if (HomeFragment.klivehdfEnabled!!) {
            if (CreateFormTrackActivity.formHighTemp) {
                state.text = capitalize(getString(R.string.high_temp))
                state.setBackgroundResource(R.drawable.v2_state_unresolved)
            }
            if (CreateFormTrackActivity.formDoneHighTemp) {
                state.text = capitalize(getString(R.string.pending))
                state.setBackgroundResource(R.drawable.v2_state_pending)
            }
        }

        if (CreateFormTrackActivity.formExpired) {
            state.text = capitalize(getString(R.string.expired))
            state.setBackgroundResource(R.drawable.v2_state_grey)
        }

        // Without a non-empty reason the reason row keeps its layout-defined visibility.
        if (reason != null && reason.isNotEmpty()) {
            reasonView.visibility = View.VISIBLE
            reasonValue.text = reason
        }

        createForm(formData)

        // Both checkboxes get the same text; acknowledgeCheckBox2 is only measured in onResume to
        // decide whether "see more" is shown.
        acknowledgeCheckBox.text = declarationLabel
        acknowledgeCheckBox2.text = declarationLabel
        acknowledgeCheckBox.visibility = View.GONE
        // Checked before the listener below is attached, so setting it here does not reach that
        // listener.
        acknowledgeCheckBox.isChecked = true
        // An empty declaration leaves the checkbox GONE even though it is checked.
        if (declarationLabel.isNotEmpty()) {
            acknowledgeCheckBox.visibility = View.VISIBLE
        }

        // The declaration is already accepted, so the checkbox cannot be unchecked
        acknowledgeCheckBox.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(button: CompoundButton, selected: Boolean) {
                if (!selected) {
                    // Re-checking from inside the listener fires it again with selected true,
                    // which does nothing, so there is no loop.
                    findViewById<CheckBox>(R.id.acknowledgeCheckBox).isChecked = true
                }
            }
        })

        // The full declaration opens in a separate screen, flagged as already accepted through the
        // string "true".
        seemoreButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val intent = Intent(this@CreateFormDetailsActivity, CreateFormDeclarationActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                intent.putExtra("getDeclarationText", declarationLabel)
                intent.putExtra("accepted", "true")
                intent.putExtra("getTitle", "Declaration & Agreement")
                startActivity(intent)
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            }
        })

    }

    /**
     * The fade transition is applied after the activity finishes, so leaving looks the same as
     * entering.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    /**
     * A new pre-draw listener is added on every resume. It removes itself on its first call, so
     * the line count is checked once per resume after layout, when lineCount is valid rather than
     * 0.
     */
    override fun onResume() {
        super.onResume()

        // Show "see more" only when the declaration text is longer than four lines
        acknowledgeCheckBox2.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                findViewById<CheckBox>(R.id.acknowledgeCheckBox2).viewTreeObserver.removeOnPreDrawListener(this)
                if (findViewById<CheckBox>(R.id.acknowledgeCheckBox2).lineCount > 4) {
                    findViewById<TextView>(R.id.seemoreButton).visibility = View.VISIBLE
                } else {
                    findViewById<TextView>(R.id.seemoreButton).visibility = View.GONE
                }
                return true
            }
        })

    }

    /**
     * Expects
     * {"sections":[{"name","fields":[{"field_type":{"field_type_name","file_type"?},"field_desc","data"}]}]}.
     * A missing required key throws JSONException, which is not caught here and so aborts
     * onCreate. Nested values are read with getString and parsed again, which accepts both
     * embedded arrays/objects and their string forms.
     */
    private fun createForm(formData: String) {

        val jsonObject = JSONObject(formData)

        val arrayData = jsonObject.getString("sections")

        val JSONArray = JSONArray(arrayData)

        for (i in 0 until JSONArray.length()) {

            val sectionData = JSONArray.getString(i)

            val jsonObject2 = JSONObject(sectionData)

            val sectionName = jsonObject2.getString("name")

            val layoutInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // One section card is inflated per section, filled with its field rows, and added to
            // viewGroupLinearLayout once all fields are done.
            val view = layoutInflater.inflate(R.layout.v2_form_details, findViewById<ViewGroup>(R.id.custom))

            val summaryLinearLayout = view.findViewById<View>(R.id.summaryLinearLayout) as LinearLayout

            val sectionNameTextView = view.findViewById<View>(R.id.textView) as TextView

            sectionNameTextView.text = sectionName

            val fields = jsonObject2.getString("fields")

            val JSONArray2 = JSONArray(fields)

            for (j in 0 until JSONArray2.length()) {

                val fieldData = JSONArray2.getString(j)

                val jsonObjectField = JSONObject(fieldData)

                val fieldTypeData = jsonObjectField.getString("field_type")

                val jsonObject3 = JSONObject(fieldTypeData)

                val fieldTypeName = jsonObject3.getString("field_type_name")
                val fieldDesc = jsonObjectField.getString("field_desc")
                val data = jsonObjectField.getString("data")

                // Type names are matched by substring in the order file, payment, list, so a name
                // containing both "file" and "list" is handled as an attachment.
                if (fieldTypeName.contains("file")) {
                    var fileType = ""
                    // A missing file_type leaves the type empty, so these attachments open as
                    // images with .jpg names.
                    try {
                        fileType = jsonObject3.getString("file_type")
                    } catch (e: Exception) {
                        fileType = ""
                    }

                    val fileJsonArray = JSONArray(data)
                    // All of this field's file ids are recorded under section i before
                    // addAttachmentField runs, because that method renders straight from the
                    // shared lists.
                    for (k in 0 until fileJsonArray.length()) {
                        val fileData = fileJsonArray.getString(k)
                        attachmentTypeArray.add(fileType)
                        attachmentIDArray.add(fileData)
                        attachmentSectionArray.add(i)
                    }

                    addAttachmentField(summaryLinearLayout, fieldDesc, i)
                } else if(fieldTypeName.contains("payment")) {
                    // Money payments are formatted with changeAmount, e.g. data "12.5" shows as
                    // "RM 12.50". Payment types containing "text" show the raw data.
                    if (!fieldTypeName.contains("text")) {
                        addTextField(summaryLinearLayout, fieldDesc, "RM " + changeAmount(data))
                    } else {
                        addTextField(summaryLinearLayout, fieldDesc, data)
                    }
                } else if (fieldTypeName.contains("list")) {

                    // Each list entry is an object with its own subfields array, and entries are
                    // numbered from 1 in the header.
                    val fileJsonArray = JSONArray(data)

                    for (k in 0 until fileJsonArray.length()) {

                        val listData = fileJsonArray.getString(k)

                        val jsonObjectList = JSONObject(listData)

                        val subfields = jsonObjectList.getString("subfields")

                        addListField(summaryLinearLayout, fieldDesc, subfields, "", k+1)

                    }

                } else {
                    addTextField(summaryLinearLayout, fieldDesc, data)
                }
            }

            // The font is applied after all field rows are attached, so it reaches them too.
            val calligrapher = Calligrapher(this)
            calligrapher.setFont(view)

            viewGroupLinearLayout.addView(view)
        }

    }

    /**
     * Adds one label/value row. The value goes into two views: editText is displayed and editText2
     * is measured to decide whether "see more" is needed.
     */
    private fun addTextField(linearLayout: LinearLayout, desc: String, value: String) {

        val layoutInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = layoutInflater.inflate(R.layout.v2_form_summary_field, findViewById<ViewGroup>(R.id.custom))

        val textView = view.findViewById<View>(R.id.textView) as TextView
        val editText = view.findViewById<View>(R.id.editText) as TextView
        val editText2 = view.findViewById<View>(R.id.editText2) as TextView
        val seemoreValue = view.findViewById<View>(R.id.seemoreValue) as TextView

        textView.text = desc
        editText.text = value
        editText2.text = value

        val calligrapher = Calligrapher(this)
        calligrapher.setFont(view)
        linearLayout.addView(view)

        // This listener is never removed, so the line count is checked again on every draw of
        // editText2. A value wrapping past four lines shows the link.
        editText2.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                if (editText2.lineCount > 4) {
                    seemoreValue.visibility = View.VISIBLE
                } else {
                    seemoreValue.visibility = View.GONE
                }
                return true
            }
        })

        // The full value opens in the declaration screen, with the field description as its title.
        seemoreValue.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val intent = Intent(this@CreateFormDetailsActivity, CreateFormDeclarationActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                intent.putExtra("getDeclarationText", value)
                intent.putExtra("accepted", "true")
                intent.putExtra("getTitle", desc)
                startActivity(intent)
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            }
        })

    }

    /**
     * Renders the attachments of one file field. It scans only the entries added since the last
     * call and keeps those recorded with this section. Names use the global index plus one, so if
     * an earlier file field had two files, this field's first file is named Supporting_document_3.
     */
    private fun addAttachmentField(linearLayout: LinearLayout, desc: String, section: Int) {

        val layoutInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = layoutInflater.inflate(R.layout.v2_form_summary_file, findViewById<ViewGroup>(R.id.custom))

        val textView = view.findViewById<View>(R.id.textView) as TextView

        val viewGroup = view.findViewById<View>(R.id.viewGroup) as LinearLayout

        textView.text = desc

        for (i in shownAttachmentCount until attachmentIDArray.size) {

            if (attachmentSectionArray[i] == section) {

                val layoutInflater1 = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                val view1 = layoutInflater1.inflate(R.layout.v2_form_summary_file_value, findViewById<ViewGroup>(R.id.custom))

                val editText = view1.findViewById<View>(R.id.editText) as TextView

                val attachmentNumber = i + 1

                val attachmentType = attachmentTypeArray[i]

                if (attachmentType.contains("document")) {
                    editText.text = "Supporting_document_" + attachmentNumber + ".pdf"
                } else {
                    editText.text = "Supporting_document_" + attachmentNumber + ".jpg"
                }

                editText.paintFlags = Paint.UNDERLINE_TEXT_FLAG

                // The click handler captures i and reads the type and id again at click time, from
                // the same shared lists.
                editText.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        val attachmentType = attachmentTypeArray[i]

                        if (attachmentType.contains("document")) {

                            val intent = Intent(this@CreateFormDetailsActivity, ViewPDFActivity::class.java)
                            // The PDF viewer receives its URL and title through static fields set
                            // before startActivity, while the image viewer receives its URL as an
                            // intent extra.
                            ViewPDFActivity.pdfURL = DHomeRestClient.BASE_URL + "/files/" + attachmentIDArray[i]
                            ViewPDFActivity.pdfTitle = editText.text.toString()
                            startActivity(intent)
                            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)

                        } else {

                            val intent = Intent(this@CreateFormDetailsActivity, ViewImageActivity::class.java)
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            intent.putExtra("getImageUrl", DHomeRestClient.BASE_URL + "/files/" + attachmentIDArray[i])
                            startActivity(intent)
                            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)

                        }
                    }
                })

                val calligrapher1 = Calligrapher(this)
                calligrapher1.setFont(view1)
                viewGroup.addView(view1)

            }
        }

        // Marks every entry recorded so far as shown, so the next file field's scan starts after
        // them.
        shownAttachmentCount = attachmentIDArray.size

        // Empty placeholder row when the form has no attachments at all
        if (attachmentIDArray.size == 0) {

            val layoutInflater2 = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val view2 = layoutInflater2.inflate(R.layout.v2_form_summary_file_value, findViewById<ViewGroup>(R.id.custom))

            val calligrapher2 = Calligrapher(this)
            calligrapher2.setFont(view2)
            viewGroup.addView(view2)

        }

        val calligrapher = Calligrapher(this)
        calligrapher.setFont(view)
        linearLayout.addView(view)

    }

    // Pads the amount to two decimal places
    private fun changeAmount(price: String): String {
        var amount = price

        try {
            val st = StringTokenizer(price, ".")
            st.nextToken()
            val cents = st.nextToken()
            if (cents.length == 1) {
                amount = "$price" + "0"
            }

        }
        catch (ex: Exception) {
            if (price.isNotEmpty()) {
                amount = "$price"+".00"
            } else {
                amount = "0.00"
            }

        }


        return amount
    }

    @Throws(JSONException::class)
    private fun addListField(linearLayout: LinearLayout, desc: String, subfield: String, valueJSON: String, position: Int) {

        val layoutInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = layoutInflater.inflate(R.layout.v2_form_summary_list, findViewById<ViewGroup>(R.id.custom))

        val textView = view.findViewById<View>(R.id.textView) as TextView
        val listViewGroup = view.findViewById<View>(R.id.listViewGroup) as LinearLayout

        textView.text = position.toString() + ". " + desc

        val calligrapher = Calligrapher(this)
        calligrapher.setFont(view)

        linearLayout.addView(view)
        addSubListField(listViewGroup, subfield, valueJSON)

    }

    @Throws(JSONException::class)
    private fun addSubListField(linearLayout: LinearLayout, fields: String, valueJSON: String) {

        val layoutInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = layoutInflater.inflate(R.layout.v2_form_sublist, findViewById<ViewGroup>(R.id.custom))

        val sublistViewGroup = view.findViewById<View>(R.id.sublistViewGroup) as LinearLayout

        val JSONListArray = JSONArray(fields)

        for (i in 0 until JSONListArray.length()) {

            val fieldStringJSON = JSONListArray.getString(i)

            val fieldJSON = JSONObject(fieldStringJSON)

            val fieldName = fieldJSON.getString("field_name")
            val fieldType = fieldJSON.getString("field_type")
            val data = fieldJSON.getString("data")

            if (fieldType.contains("file")) {
                addListAttachmentField(sublistViewGroup, fieldName, data)
            } else {
                addTextField(sublistViewGroup, fieldName, data)
            }

        }

        val calligrapher = Calligrapher(this)
        calligrapher.setFont(view)

        linearLayout.addView(view)

    }

    /**
     * Renders a single uploaded image for a list subfield: a Glide-loaded thumbnail plus a link
     * that opens the full image. If the id is empty the row is inflated but never added, so
     * nothing appears.
     */
    private fun addListAttachmentField(linearLayout: LinearLayout, desc: String, value: String) {

        val layoutInflater1 = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view1 = layoutInflater1.inflate(R.layout.v2_form_summary_list_attachment, findViewById<ViewGroup>(R.id.custom))

        val textView1 = view1.findViewById<View>(R.id.textView) as TextView
        val imageCardView = view1.findViewById<View>(R.id.imageCardView) as CardView
        val imageView = view1.findViewById<View>(io.dhome.android.R.id.imageView) as ImageView
        val imageTextView = view1.findViewById<View>(R.id.imageTextView) as TextView

        textView1.text = desc

        if (value.isNotEmpty()) {

            Glide.with(this)
                .load(DHomeRestClient.BASE_URL + "/files/" + value)
                .into(imageView)

            // The link text is fixed, so every list image is labelled Uploaded_image_1.jpg
            // whatever its position.
            imageTextView.text = "Uploaded_image_1.jpg"
            imageTextView.paintFlags = Paint.UNDERLINE_TEXT_FLAG

            if (value.isNotEmpty()) {
                othersIDArray.add(value)
            }

            imageTextView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {

                    val intent = Intent(this@CreateFormDetailsActivity, ViewImageActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    intent.putExtra("getImageUrl", DHomeRestClient.BASE_URL + "/files/" + value)
                    startActivity(intent)
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out)

                }
            })

            val calligrapher1 = Calligrapher(this)
            calligrapher1.setFont(view1)

            linearLayout.addView(view1)

        }

    }

    // Capitalizes the first letter of every word and lowercases the rest
    private fun capitalize(capString: String?): String {
        if (capString == null || capString.isEmpty()) return ""
        val capBuffer = StringBuffer()
        val capMatcher = Pattern.compile("([a-z])([a-z]*)", Pattern.CASE_INSENSITIVE).matcher(capString)
        while (capMatcher.find()) {
            capMatcher.appendReplacement(capBuffer, capMatcher.group(1).toUpperCase() + capMatcher.group(2).toLowerCase())
        }

        return capMatcher.appendTail(capBuffer).toString()
    }

    // Converts a UTC server timestamp into the given display pattern
    private fun changeTime(date: String, pattern: String): String {

        val utcFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        utcFormat.timeZone = TimeZone.getTimeZone("UTC")

        var timestamp: Date? = null
        try {
            timestamp = utcFormat.parse(date)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        val dateInFormat = SimpleDateFormat(pattern, Locale.US)
        return dateInFormat.format(timestamp)
    }

}
