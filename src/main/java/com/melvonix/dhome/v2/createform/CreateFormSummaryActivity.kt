/*
 * Shows a read-only summary of the answers entered in a multi-section form, then builds and
 * submits the completed form. onCreate parses the form configuration JSON, adds a progress header,
 * and adds one card for each section before getSection, filled from the result JSON. While
 * drawing, it records attachment file ids, file types and section indices in three parallel lists.
 * Submitting rebuilds the configuration JSON with a "data" value on each kept field, then chains
 * up to three calls through onResponseAPI: send the form, link files if there are any, then fetch
 * the submitted record and show a closing dialog.
 */
package com.melvonix.dhome.v2.createform

import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.graphics.drawable.InsetDrawable
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.cardview.widget.CardView
import com.melvonix.android.dhome.data.api.DHomeRestClient
import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.SetupActivity
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitListAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitPOJO
import com.melvonix.dhome.v2.retrofitv2.Subfield
import com.melvonix.dhome.v2.utils.Calligrapher
import com.melvonix.dhome.v2.utils.camera.ViewImageActivity
import com.melvonix.dhome.v2.utils.document.ViewPDFActivity
import com.bumptech.glide.Glide
import com.google.gson.GsonBuilder
import com.jaeger.library.StatusBarUtil
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Response
import java.util.StringTokenizer

class CreateFormSummaryActivity : DHomeBaseActivity(), RetrofitCallAPI.CallBack {

    /**
     * Parsed from getFormConfig in onCreate. Every builder dereferences it with !!, so
     * createProgress and createForm must run after parsing.
     */
    private var formConfig: RetrofitPOJO? = null
    /**
     * Index i in attachmentTypeArray, attachmentSectionArray and attachmentIDArray describes the
     * same attachment. createForm appends to all three, and addAttachmentField, saveResult and the
     * SubmitForm response read them by shared index.
     */
    var attachmentTypeArray = ArrayList<String>()
    private var attachmentSectionArray = ArrayList<Int>()
    var attachmentIDArray = ArrayList<String>()
    /**
     * File ids from list subfields, added by addListAttachmentField. They are linked to the
     * application after submission, alongside attachmentIDArray.
     */
    private var othersIDArray = ArrayList<String>()
    /**
     * Filled from the SubmitForm response. The uuid becomes application_uuid for file links and
     * the filter for fetching the record, and the status and message choose the final dialog.
     */
    private var submitedUUID: String? = null
    private var submitedStatus: String? = null
    private var submitedMessage: String? = null

    /**
     * Copied from the launching intent and passed back unchanged to CreateFormActivity on back or
     * edit, so each screen in the flow carries the same form state. getSection is the index of the
     * current section, and sections 0 until getSection are drawn as completed.
     */
    lateinit var getFormName: String
    lateinit var getApplicationUUID: String
    lateinit var getTypeUUID: String
    var getSection: Int = 0
    /**
     * onResume runs on every return to the screen. This flag makes sure the pre-draw listener on
     * the second checkbox is registered only once.
     */
    private var seemorePreDrawListenerAdded = false
    lateinit var getFormConfig: String
    lateinit var getResult: String
    lateinit var getDeclarationText: String
    lateinit var getVersion: String


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v2_activity_createformsummary)

        StatusBarUtil.setTransparent(this)

        // The light status bar flag gives dark status icons on the transparent bar. The flag
        // exists only from API 23.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M ){
            window.decorView.systemUiVisibility=View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        Calligrapher(this).setFont(this)

        // Each string extra is required. A missing one throws here through !!, while getSection
        // falls back to 0.
        getFormName = intent.getStringExtra("getFormName")!!
        getApplicationUUID = intent.getStringExtra("getApplicationUUID")!!
        getTypeUUID = intent.getStringExtra("getTypeUUID")!!
        getSection = intent.getIntExtra("getSection", 0)
        getFormConfig = intent.getStringExtra("getFormConfig")!!
        getResult = intent.getStringExtra("getResult")!!
        getDeclarationText = intent.getStringExtra("getDeclarationText")!!
        getVersion = intent.getStringExtra("getVersion")!!

        changeIconColor(this, findViewById<ImageView>(R.id.leftIcon), R.color.blackColor)
        (findViewById<ImageView>(R.id.leftIcon)).setOnClickListener {
            onBackPressed()
        }
        (findViewById<TextView>(R.id.backTextView)).setOnClickListener {
            onBackPressed()
        }
        (findViewById<TextView>(R.id.titleTextView)).text = getFormName

        val gson = GsonBuilder().create()
        formConfig = gson.fromJson(getFormConfig, RetrofitPOJO::class.java)

        // createProgress runs first so its header is the first child of viewGroupLinearLayout.
        // createForm also fills the attachment lists that saveResult reads later, so it must run
        // before any submit.
        createProgress()
        createForm()

        (findViewById<CheckBox>(R.id.acknowledgeCheckBox)).text = getDeclarationText
        (findViewById<CheckBox>(R.id.acknowledgeCheckBox2)).text = getDeclarationText

        (findViewById<CheckBox>(R.id.acknowledgeCheckBox)).visibility = View.GONE
        // The submit button starts inactive. isActivated, not isEnabled, is the gate the click
        // listener checks.
        findViewById<Button>(R.id.submitButton).isActivated = false
        (findViewById<Button>(R.id.submitButton)).setBackgroundResource(R.drawable.v2_button_background_skip)

        // With no declaration text the checkbox stays hidden and submit is enabled at once. With
        // text, the user must tick the box first.
        if(getDeclarationText.length > 0){
            (findViewById<CheckBox>(R.id.acknowledgeCheckBox)).visibility = View.VISIBLE
        }
        else{
            (findViewById<Button>(R.id.submitButton)).setBackgroundResource(R.drawable.v2_button_background)
            findViewById<Button>(R.id.submitButton).isActivated = true
        }

        (findViewById<CheckBox>(R.id.acknowledgeCheckBox)).setOnCheckedChangeListener { button, isChecked ->
                if (isChecked){
                    (findViewById<Button>(R.id.submitButton)).setBackgroundResource(R.drawable.v2_button_background)
                    findViewById<Button>(R.id.submitButton).isActivated = true
                }
                else{
                    (findViewById<Button>(R.id.submitButton)).setBackgroundResource(R.drawable.v2_button_background_skip)
                    findViewById<Button>(R.id.submitButton).isActivated = false
                }
        }
        (findViewById<TextView>(R.id.seemoreButton)).setOnClickListener {
            // Opens the full declaration with accepted "false". Acceptance comes back through
            // CreateFormDeclarationActivity.acceptFormDeclaration, which onResume reads.
            val intent = Intent(this, CreateFormDeclarationActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.putExtra("getDeclarationText", getDeclarationText)
            intent.putExtra("accepted", "false")
            intent.putExtra("getTitle", "Declaration & Agreement")
            startActivity(intent)
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }
        (findViewById<Button>(R.id.submitButton)).setOnClickListener {
            // A click does nothing unless the button is activated. saveResult deactivates it
            // before sending, and only a failed response activates it again, so repeated taps
            // during a pending request are ignored.
            if (findViewById<Button>(R.id.submitButton).isActivated){
                saveResult()
            }
        }
    }

    override fun onBackPressed() {
        // On a section after the first, back reopens CreateFormActivity one section earlier with
        // the same extras and closes this screen. For example, getSection 3 reopens at section 2.
        // At section 0 the default back behaviour applies.
        if(getSection != 0){
            getSection -= 1
            val intent = Intent(this, CreateFormActivity::class.java)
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
        }
        else{
            super.onBackPressed()
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }
    }

    override fun onResume() {
        super.onResume()

        if (!seemorePreDrawListenerAdded) {
        seemorePreDrawListenerAdded = true
        (findViewById<CheckBox>(R.id.acknowledgeCheckBox2)).viewTreeObserver.addOnPreDrawListener(object :
            ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                // acknowledgeCheckBox2 carries the same text and serves only to measure it. More
                // than 4 lines shows "see more". The listener runs before every draw, and
                // returning true lets the draw go ahead.
                if ((findViewById<CheckBox>(R.id.acknowledgeCheckBox2)).lineCount > 4) {
                    (findViewById<TextView>(R.id.seemoreButton)).visibility = View.VISIBLE
                } else {
                    (findViewById<TextView>(R.id.seemoreButton)).visibility = View.GONE
                }
                return true
            }
        })
        }

        // The shared flag can only tick the box here, never untick it. The checkbox listener then
        // activates submit.
        if (CreateFormDeclarationActivity.acceptFormDeclaration){
            (findViewById<CheckBox>(R.id.acknowledgeCheckBox)).isChecked = true
        }
    }

    private fun createProgress(){
        // Precondition: getSection must be a valid index into sections, or the title lookup
        // throws.
        val size = formConfig!!.sections!!.size
        // progress counts from 1. With 5 sections and getSection 4, the bar is full and the text
        // reads "4"… "5/5".
        val progress = getSection + 1
        val title = formConfig!!.sections!![getSection].name

        val inflater: LayoutInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view: View = inflater.inflate(R.layout.v2_form_summary_progress, findViewById(R.id.custom))

        val progressBar: ProgressBar = view.findViewById(R.id.progressBar)
        val progressTextView: TextView = view.findViewById(R.id.progressTextView)
        val progressName: TextView = view.findViewById(R.id.progressName)

        progressBar.max = size
        progressBar.progress = progress
        progressTextView.text = getString(R.string.form_completion) + " " + progress.toString() + "/" + size.toString()
        progressName.text = title

        Calligrapher(this).setFont(view)
        (findViewById<LinearLayout>(R.id.viewGroupLinearLayout)).addView(view)
    }

    private fun createForm(){
        // Draws one card for each finished section, in order. Each card holds the section title,
        // an edit link and one row for each enabled field.
        for (section in 0 until getSection){
            val title = formConfig!!.sections!![section].name

            val inflater: LayoutInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val view: View = inflater.inflate(R.layout.v2_form_summary, findViewById(R.id.custom))

            val linearLayout: LinearLayout = view.findViewById(R.id.summaryLinearLayout)
            val textView: TextView = view.findViewById(R.id.textView)
            val editButton: TextView = view.findViewById(R.id.editButton)

            textView.text = title
            // The results JSON maps each field_name to its stored string value.
            val jsonObject = JSONObject(getResult)
            editButton.setOnClickListener {
                // Edit jumps straight to that section. It reuses the same extras, including
                // getResult, so answers already given travel back with the user.
                getSection = section
                val intent = Intent(this, CreateFormActivity::class.java)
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
            }

            for (item in 0 until formConfig!!.sections!![section].fields!!.size){
                val field_name = formConfig!!.sections!![section].fields!![item].field_name
                val is_required: Boolean = formConfig!!.sections!![section].fields!![item].is_required ?: true
                val field_desc = formConfig!!.sections!![section].fields!![item].field_desc
                // field_type and field_type_name are required, or !! throws. file_type defaults to
                // "" when absent.
                val field_type_name: String = formConfig!!.sections!![section].fields!![item].field_type!!.field_type_name!!
                val file_type: String = formConfig!!.sections!![section].fields!![item].field_type!!.file_type ?: ""
                // Fields without an "enabled" flag are skipped
                val enabled: Boolean = formConfig!!.sections!![section].fields!![item].enabled ?: false

                if(enabled){
                    // getString throws if the results lack an entry for an enabled field, so every
                    // enabled field must have a stored value.
                    val resultValue = jsonObject.getString(field_name)
                    // Matching uses substrings, and the order of the checks decides the branch. A
                    // type name containing both "file" and "list" is treated as a file, and only
                    // names with none of the three words reach the plain text row.
                    if (field_type_name.contains("file")){
                        // A file value is a JSON array whose elements are JSON object strings
                        // carrying "file_uuid". Each one adds a type, id and section entry to the
                        // parallel lists.
                        val jsonArray = JSONArray(resultValue)
                        for (attachment in 0 until jsonArray.length()){
                            val jsonValue = jsonArray.getString(attachment)
                            val fileUUID = JSONObject(jsonValue).getString("file_uuid")
                            attachmentTypeArray.add(file_type)
                            attachmentIDArray.add(fileUUID)
                            attachmentSectionArray.add(section)
                        }
                        // The card shows the attachments recorded so far for this section, not
                        // just the ones this field added.
                        addAttachmentField(linearLayout, field_desc!!, section)
                    }
                    else if (field_type_name.contains("payment")){
                        if(!field_type_name.contains("text")){
                            // Payment rows show the amount from the field's configured data, not
                            // from the results. For example, data "12.5" displays "RM 12.50".
                            addTextField(linearLayout, field_desc!!, "RM " + changeAmount(formConfig!!.sections!![section].fields!![item].data!!))

                        }
                        else{
                            addTextField(linearLayout, field_desc!!, formConfig!!.sections!![section].fields!![item].data!!)
                        }
                    }
                    else if (field_type_name.contains("list")){
                        // A list value is a JSON array of entry objects. Each entry becomes a
                        // block numbered from 1 in array order.
                        val jsonArray = JSONArray(resultValue)
                        for (attachment in 0 until jsonArray.length()){
                            val jsonValue = jsonArray.getString(attachment)
                            val moreSubField = formConfig!!.sections!![section].fields!![item].field_type!!.subfields
                            addListField(linearLayout, field_desc!!, moreSubField, jsonValue, attachment + 1)
                        }
                    }
                    else{
                        addTextField(linearLayout, field_desc!!, resultValue)
                    }
                }
            }
            Calligrapher(this).setFont(view)
            (findViewById<LinearLayout>(R.id.viewGroupLinearLayout)).addView(view)
        }
    }

    /**
     * Adds a label and value row. The value goes into two views: editText shows it, and editText2
     * is measured to decide whether "see more" appears. Each call registers its own pre-draw
     * listener for that row.
     */
    private fun addTextField(linearLayout: LinearLayout, desc: String, value: String){
        val inflater: LayoutInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view: View = inflater.inflate(R.layout.v2_form_summary_field, findViewById(R.id.custom))

        val textView: TextView = view.findViewById(R.id.textView)
        val editText: TextView = view.findViewById(R.id.editText)
        val editText2: TextView = view.findViewById(R.id.editText2)
        val seemoreValue: TextView = view.findViewById(R.id.seemoreValue)

        textView.text = desc
        editText.text = value
        editText2.text = value

        Calligrapher(this).setFont(view)
        linearLayout.addView(view)

        editText2.viewTreeObserver.addOnPreDrawListener(object :
            ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                if (editText2.lineCount > 4) {
                    seemoreValue.visibility = View.VISIBLE
                } else {
                    seemoreValue.visibility = View.GONE
                }
                return true
            }
        })

        seemoreValue.setOnClickListener {
            // "See more" shows the full value in the declaration screen, using the row label as
            // the title and accepted "true".
            val intent = Intent(this, CreateFormDeclarationActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.putExtra("getDeclarationText", value)
            intent.putExtra("accepted", "true")
            intent.putExtra("getTitle", desc)
            startActivity(intent)
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }
    }

    /**
     * Adds one file row for each recorded attachment whose section matches, in the order the
     * attachments were recorded.
     */
    private fun addAttachmentField(linearLayout: LinearLayout, desc: String, section: Int){
        val inflater: LayoutInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view: View = inflater.inflate(R.layout.v2_form_summary_file, findViewById(R.id.custom))

        val textView: TextView = view.findViewById(R.id.textView)
        val viewGroup: LinearLayout = view.findViewById(R.id.viewGroup)

        textView.text = desc
        for (idArray in 0 until attachmentIDArray.size){
            if(attachmentSectionArray[idArray] == section){

                val inflaterValue: LayoutInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                val viewValue: View = inflaterValue.inflate(R.layout.v2_form_summary_file_value, findViewById(R.id.custom))

                val editText: TextView = viewValue.findViewById(R.id.editText)
                // The index and view are captured for the click handler below.
                val final_idArray = idArray
                val final_editText = editText
                // The display name uses the attachment's index across the whole list, plus one,
                // not its position within the field. For example, with two files in section 0, the
                // first file of section 1 is named "Supporting_document_3". Types containing
                // "document" get .pdf and open in the PDF viewer; all others get .jpg.
                if(attachmentTypeArray[final_idArray].contains("document")){
                    editText.text = "Supporting_document_" + (idArray + 1).toString() + ".pdf"
                }
                else{
                    editText.text = "Supporting_document_" + (idArray + 1).toString() + ".jpg"
                }
                editText.paintFlags = Paint.UNDERLINE_TEXT_FLAG
                editText.setOnClickListener {
                    if(attachmentTypeArray[final_idArray].contains("document")){
                        val intent = Intent(this, ViewPDFActivity::class.java)
                        // The PDF viewer is set up through static fields before it starts, while
                        // the image viewer gets its URL as an extra. Both URLs are BASE_URL +
                        // "/files/" + file uuid.
                        ViewPDFActivity.pdfURL = DHomeRestClient.BASE_URL + "/files/" + attachmentIDArray[final_idArray]
                        ViewPDFActivity.pdfTitle = final_editText.text.toString()
                        startActivity(intent)
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                    }
                    else{
                        val intent = Intent(this, ViewImageActivity::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        intent.putExtra("getImageUrl", DHomeRestClient.BASE_URL + "/files/" + attachmentIDArray[final_idArray])
                        startActivity(intent)
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                    }
                }
                Calligrapher(this).setFont(viewValue)
                viewGroup.addView(viewValue)
            }
        }
        // A single empty value row is added only when no attachment was recorded in any section,
        // not when just this section has none.
        if(attachmentIDArray.size == 0){

            val inflaterValue: LayoutInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val viewValue: View = inflaterValue.inflate(R.layout.v2_form_summary_file_value, findViewById(R.id.custom))

            Calligrapher(this).setFont(viewValue)
            viewGroup.addView(viewValue)
        }

        Calligrapher(this).setFont(view)
        linearLayout.addView(view)
    }

    /**
     * Pads an amount to two decimals. "12.5" becomes "12.50" and "12.50" stays as is. For "12" the
     * second nextToken throws, giving "12.00", and for "" the first nextToken throws, giving
     * "0.00".
     */
    private fun changeAmount(price: String): String{
        var price = price
        try{
            val afterChange: StringTokenizer = StringTokenizer(price, ".")
            afterChange.nextToken()
            val cents: String = afterChange.nextToken()
            if (cents.length == 1){
                price += "0"
            }
        }
        catch (e: Exception){
            if (price.length > 0){
                price += ".00"
            }
            else{
                price = "0.00"
            }
        }
        return price
    }

    /**
     * Draws one list entry: a header such as "2. Dependents", followed by that entry's subfields.
     */
    private fun addListField(linearLayout: LinearLayout, desc: String, subfield: List<Subfield>?, valueJSON: String, increment: Int){
        val inflater: LayoutInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view: View = inflater.inflate(R.layout.v2_form_summary_list, findViewById(R.id.custom))

        val textView: TextView = view.findViewById(R.id.textView)
        val listViewGroup: LinearLayout = view.findViewById(R.id.listViewGroup)

        textView.text = "$increment. $desc"

        Calligrapher(this).setFont(view)
        linearLayout.addView(view)
        addSubListField(listViewGroup, subfield, valueJSON)
    }

    /**
     * Draws each enabled subfield of one list entry. The subfield list and each subfield's
     * field_name, is_required, field_type and enabled must be non-null, because !! throws
     * otherwise.
     */
    private fun addSubListField(linearLayout: LinearLayout, subField: List<Subfield>?, valueJSON:String){
        val inflater: LayoutInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view: View = inflater.inflate(R.layout.v2_form_sublist, findViewById(R.id.custom))

        val sublistViewGroup: LinearLayout = view.findViewById(R.id.sublistViewGroup)

        for(subfield in 0 until subField!!.size){
            val field_name: String = subField[subfield].field_name!!
            val is_required: Boolean = subField[subfield].is_required!!
            val field_type_name: String = subField[subfield].field_type!!.field_type_name!!
            val enabled: Boolean = subField[subfield].enabled!!

            if (enabled){
                val field_data: String? = subField[subfield].data
                // A key missing from the entry leaves the value "", which then falls back to
                // preset data as described below.
                val result = JSONObject(valueJSON)
                var resultValue = ""
                if(result.has(field_name)){
                    resultValue = result.getString(field_name)
                }
                // Fall back to the subfield's preset data when no value was entered
                if(resultValue.isEmpty() && field_data != null){
                    if (field_data.isNotEmpty()){resultValue = field_data}
                }

                // Subfields whose type contains "file" get an image row, and all others get a text
                // row labelled with the field_name.
                if (field_type_name.contains("file")){
                    addListAttachmentField(sublistViewGroup, field_name, resultValue)
                }
                else{
                    addTextField(sublistViewGroup, field_name, resultValue)
                }
            }
        }
        Calligrapher(this).setFont(view)
        linearLayout.addView(view)
    }

    /**
     * Adds an image row only when a file id exists, so an empty file subfield adds nothing. The id
     * is loaded as a thumbnail with Glide and kept in othersIDArray for linking after submit.
     */
    private fun addListAttachmentField(linearLayout: LinearLayout, desc: String, value: String){
        val inflater: LayoutInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view: View = inflater.inflate(R.layout.v2_form_summary_list_attachment, findViewById(R.id.custom))

        val textView: TextView = view.findViewById(R.id.textView)
        val imageCardView: CardView = view.findViewById(R.id.imageCardView)
        val imageView: ImageView = view.findViewById(io.dhome.android.R.id.imageView)
        val imageTextView: TextView = view.findViewById(R.id.imageTextView)

        textView.text = desc
        if(value.length > 0){
            Glide.with(this).load(DHomeRestClient.BASE_URL + "/files/" + value)
                .into(imageView)

            // Every such row carries the same fixed label, whatever the entry.
            imageTextView.text = "Uploaded_image_1.jpg"
            imageTextView.paintFlags = Paint.UNDERLINE_TEXT_FLAG

            if(value.length > 0){
                othersIDArray.add(value)
            }
            imageTextView.setOnClickListener {
                val intent = Intent(this, ViewImageActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                intent.putExtra("getImageUrl", DHomeRestClient.BASE_URL + "/files/" + value)
                startActivity(intent)
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            }

            Calligrapher(this).setFont(view)
            linearLayout.addView(view)
        }
    }

    /**
     * Drives the submit chain by api name: SubmitForm leads to SubmitFormFiles when there are ids,
     * then to SubmittedListForm. On failure, submit becomes clickable again and the error handler
     * gets the raw response.
     */
    override fun onResponseAPI(response: Response<ResponseBody>?, api: String, success: Boolean) {
        if(success){
            val gson = GsonBuilder().create()
            // The body is read once with string(), which consumes it.
            val responseBody: ResponseBody = response!!.body()!!
            val formResponseObject = gson.fromJson(responseBody.string(), RetrofitPOJO::class.java)

            when(api){
                             "SubmitForm" -> {
                                 // Two response shapes are accepted. One has a top-level uuid with
                                 // status and message. The other has a resource list, where the
                                 // last resource's uuid wins and status and message are cleared so
                                 // the final dialog uses generic text.
                                 if(formResponseObject.uuid != null) {
                                     submitedUUID = formResponseObject.uuid!!
                                     submitedStatus = formResponseObject.status!!
                                     submitedMessage = formResponseObject.message!!
                                 }
                                 else{
                                     for (i in 0 until formResponseObject.resource!!.size){
                                         submitedUUID = formResponseObject.resource!![i].uuid!!
                                         submitedStatus = null
                                         submitedMessage = null
                                     }
                                 }

                                 // The payload pairs every file id from both lists with the new
                                 // application uuid, one object each.
                                 val jsonArray = JSONArray()

                                 for (id in 0 until attachmentIDArray.size){
                                     val jsonObject = JSONObject()
                                     jsonObject.put("file_uuid", attachmentIDArray!![id])
                                     jsonObject.put("application_uuid", submitedUUID)
                                     jsonArray.put(jsonObject)
                                 }
                                 for (id in 0 until othersIDArray.size){
                                     val jsonObject = JSONObject()
                                     jsonObject.put("file_uuid", othersIDArray!![id])
                                     jsonObject.put("application_uuid", submitedUUID)
                                     jsonArray.put(jsonObject)
                                 }
                                 // The files call runs only when there is at least one id.
                                 // Otherwise the flow goes straight to fetching the submitted
                                 // record.
                                 if (attachmentIDArray.size > 0 || othersIDArray.size > 0){
                                     RetrofitListAPI.submitFormFilesAPI(this, this, jsonArray, true)
                                 }
                                 else{
                                     // The record is filtered by uuid in the form "((uuid=<id>))".
                                     RetrofitListAPI.submittedListFormAPI(this, this, "((uuid=" + submitedUUID + "))", true)
                                 }
                             }
                             "SubmitFormFiles" -> {
                                 RetrofitListAPI.submittedListFormAPI(this, this, "((uuid=" + submitedUUID + "))", true)
                             }
                             "SubmittedListForm" -> {
                                 // One dialog opens for each resource returned. A status
                                 // containing "approve" in any case shows the approve layout with
                                 // the server message. Any other status shows the rejected layout.
                                 // With no status, a generic message is built from application_id
                                 // and title. Errors for a single resource are ignored.
                                 for (i in 0 until formResponseObject.resource!!.size){
                                     try {
                                         val application_id = formResponseObject.resource!![i].application_id
                                         val title = formResponseObject.resource!![i].application_form!!.title
                                         if (submitedStatus != null){
                                             if (submitedStatus!!.toLowerCase().contains("approve")){
                                                 openAlertApplicationForm(R.layout.v2_dialog_approve, submitedMessage, getString(R.string.its_success))
                                             }
                                             else{
                                                 openAlertApplicationForm(R.layout.v2_dialog_rejected, submitedMessage, getString(R.string.are_at_risk))
                                             }
                                         }
                                         else{
                                             openAlertApplicationForm(R.layout.v2_dialog_approve, getString(R.string.your_form) + " " + application_id + " - " + title + " " + getString(R.string.has_submitted), getString(R.string.its_success))
                                         }
                                     } catch (e: Exception) {
                                     }
                                 }
                             }
                         }
        }
        else {
            findViewById<Button>(R.id.submitButton).isActivated = true
            RetrofitListAPI.onErrorResponseAPI(this, this, response)
        }
    }

    /**
     * Rebuilds the raw configuration JSON, not formConfig, for submission. It walks every section
     * and field, keeps what can be read, and sets each kept field's "data" from the results or the
     * attachment lists.
     */
    private fun saveResult(){
        SetupActivity.logEvent(applicationContext, "forms_submit")
        val sectionArray = JSONArray()
        val sectionObject = JSONObject(getFormConfig)
        val sections = sectionObject.getString("sections")
        val sectionJsonArray = JSONArray(sections)
        for (section in 0 until sectionJsonArray.length()){
            val sectionJson = sectionJsonArray.getString(section)
            val sectionJsonObject = JSONObject(sectionJson)
            // This checks that the key exists, not its value, so a section with "enabled": false
            // is still sent. A section without the key is dropped completely.
            if (sectionJsonObject.has("enabled")){
                val fields = sectionJsonObject.getString("fields")
                val fieldArray = JSONArray(fields)
                val fieldArrayValueArray = JSONArray()
                // Fields that cannot be read or filled are left out of the submission
                for (item in 0 until fieldArray.length()){
                    try {
                        val fieldArrayJsonArray = JSONObject(fieldArray.getString(item))

                        // A field lacking field_name, field_type, field_type_name or a stored
                        // result is skipped. A missing file_type becomes "".
                        val fieldName = try {
                            fieldArrayJsonArray.getString("field_name")
                        }
                        catch (e: Exception){
                            continue
                        }
                        val fieldType = try {
                            fieldArrayJsonArray.getString("field_type")
                        }
                        catch (e: Exception){
                            continue
                        }
                        val fieldTypeJson = try {
                            JSONObject(fieldType)
                        }
                        catch (e: Exception){
                            continue
                        }
                        val fieldTypeName = try {
                            fieldTypeJson.getString("field_type_name")
                        }
                        catch (e: Exception){
                            continue
                        }
                        val fileType = try {
                            fieldTypeJson.getString("file_type")
                        }
                        catch (e: Exception){
                            ""
                        }
                        val resultValue = try {
                            JSONObject(getResult).getString(fieldName)
                        }
                        catch (e: Exception){
                            continue
                        }

                        // Types are compared exactly here, while createForm matches substrings. A
                        // name such as "payment_text" therefore takes the plain branch and sends
                        // the stored result value.
                        if(fieldTypeName == "list"){
                            // Each list entry becomes {"subfields": [...]} holding only enabled
                            // subfields, with "data" taken from the entry. A missing value is
                            // saved as "".
                            try {
                                val resultList = JSONArray(resultValue)
                                val subList = JSONArray()
                                for (subItem in 0 until resultList.length()){
                                    val subListJson = JSONObject()
                                    val subFieldJsonArray = JSONArray()
                                    val subField = resultList.getString(subItem)
                                    val subFields = fieldTypeJson.getString("subfields")
                                    val subFieldArray = JSONArray(subFields)
                                    for (subItemList in 0 until subFieldArray.length()){
                                        val subFieldJson = subFieldArray.getString(subItemList)
                                        val subFieldJsonObject = JSONObject(subFieldJson)
                                        val subFieldName = subFieldJsonObject.getString("field_name")
                                        val isEnabledSubField = subFieldJsonObject.getBoolean("enabled")
                                        if (isEnabledSubField){
                                            val subFieldResultObject = JSONObject(subField)
                                            // optString gives "" when the entry has no value for
                                            // the subfield, as the note above says.
                                            subFieldJsonObject.put("data", subFieldResultObject.optString(subFieldName))
                                            subFieldJsonArray.put(subFieldJsonObject)
                                        }
                                    }
                                    subListJson.put("subfields", subFieldJsonArray)
                                    subList.put(subListJson)
                                }
                                fieldArrayJsonArray.put("data", subList)
                                fieldArrayValueArray.put(fieldArrayJsonArray)
                            }
                            catch (e: Exception){
                                continue
                            }
                        }
                        else if(fieldTypeName == "file"){
                            // A file field receives every recorded id whose type equals its
                            // file_type and whose section equals this section index. The index
                            // counts raw config sections, which matches the numbering createForm
                            // used when recording.
                            val idJsonArray = JSONArray()
                            try {
                                for (attachment in 0 until attachmentIDArray.size){
                                    if (fileType == attachmentTypeArray[attachment] && section == attachmentSectionArray[attachment]){
                                        idJsonArray.put(attachmentIDArray[attachment])
                                    }
                                }
                                fieldArrayJsonArray.put("data", idJsonArray)
                                fieldArrayValueArray.put(fieldArrayJsonArray)
                            }
                            catch (e: Exception){
                                continue
                            }
                        }
                        else{
                            try {
                                fieldArrayJsonArray.put("data", resultValue)
                                fieldArrayValueArray.put(fieldArrayJsonArray)
                            }
                            catch (e: Exception){
                                continue
                            }
                        }
                    } catch (e: Exception) {
                        continue
                    }
                }
                // The section's fields are replaced with only the fields that were kept, in their
                // original order.
                sectionJsonObject.put("fields", fieldArrayValueArray)
                sectionArray.put(sectionJsonObject)
            }
        }
        sectionObject.put("sections", sectionArray)
        // form_version is sent alongside the sections.
        sectionObject.put("form_version", getVersion)

        // Deactivating before sending blocks repeat taps. A failed response activates the button
        // again in onResponseAPI.
        findViewById<Button>(R.id.submitButton).isActivated = false
        // The form is sent when the declaration is ticked, or when the checkbox has no text
        // because there is no declaration to accept.
        if ((findViewById<CheckBox>(R.id.acknowledgeCheckBox)).isChecked){
            RetrofitListAPI.submitFormAPI(this, this, getApplicationUUID, getTypeUUID, sectionObject.toString(), true)
        }
        else{
            val acknowledgeCheckBox: CheckBox = (findViewById<CheckBox>(R.id.acknowledgeCheckBox))
            val getText: CharSequence = acknowledgeCheckBox.text
            if (getText.length == 0){
                RetrofitListAPI.submitFormAPI(this, this, getApplicationUUID, getTypeUUID, sectionObject.toString(), true)
            }
        }
    }

    /**
     * Shows a dialog that cannot be cancelled, using the given layout, title and message. A null
     * message falls back to a fixed text. Its button closes the dialog and finishes this activity.
     */
    private fun openAlertApplicationForm(view: Int, mess: String?, title: String) {
        var message = mess
        if(message == null){

            message = "Your form application"
        }
        val inflater: LayoutInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view: View = inflater.inflate(view, findViewById(R.id.custom))

        Calligrapher(this).setViewFont(view)

        val alertTitle: TextView = view.findViewById(R.id.alertTitle)
        val alertDetails: TextView = view.findViewById(io.dhome.android.R.id.detailsTitle)
        val alertButton: AppCompatButton = view.findViewById(R.id.alertButton)

        alertTitle.text = title
        alertDetails.text = message

        val builder = AlertDialog.Builder(this)
        builder.setView(view)

        builder.setCancelable(false)
        val alertDialog: AlertDialog = builder.create()
        alertDialog.show()
        (alertDialog.getWindow()!!.getDecorView().getBackground() as InsetDrawable)
            .setAlpha(0)

        alertButton.setOnClickListener {
            alertDialog.dismiss()
            finish()
        }
    }
}
