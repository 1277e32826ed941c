/*
 * Screen that asks for an archive password and passes it to ZalvaLixPresenter. The Continue button
 * is enabled only while the field has text. Both Continue and the keyboard's Go action call
 * submitPassword, which sends the text and the save-password choice to the presenter.
 * initPresenter reuses a retained presenter for the same destination and archive, or creates one,
 * and then gives it a FilesScenario. The presenter drives the progress dialog and the
 * invalid-password error through the view methods, and cancelling the dialog cancels the entry.
 */
package app.destinations

import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import app.zalvalix.ZalvaLixView
import app.backup.model3.ItemId
import app.backups.flow.FilesScenario
import app.restore.HasDisplayMode
import app.restore.NavVisibility
import app.restore.Titled
import app.ui.KeyboardUtils2
import com.ralrorel.cyberb2c.R
import com.ralrorel.mobile.ui.AbsPresenterFragment
import com.google.android.material.textfield.TextInputLayout

public class ZalvaLixFragment : AbsPresenterFragment<ZalvaLixPresenter, ZalvaLixView>(), ZalvaLixView, Titled, HasDisplayMode {
  public override val displayMode: NavVisibility
    get() {
    // navigationState is never reassigned, so this always reports HIDDEN.
    return navigationState
  }
  
  public override val title: String
    get() {
      // The title shows the destination name, not the archive name.
      return name
    }
  
  private lateinit var passwordLayout: TextInputLayout
  private lateinit var passwordField: EditText
  private lateinit var savePasswordCheckBox: CheckBox
  private lateinit var continueButton: View
  private val navigationState: NavVisibility = NavVisibility.HIDDEN
  public override fun showLoadingArchive() {}
  public override fun showProgress() {
    val progressText: String = getString(R.string.fragment_archive_password_progress_text)
    // Passing this as the cancel listener sends a dialog cancel to onCancel below.
    showProgressDialog(progressText, this)
  }
  
  public override fun onCancel(di: DialogInterface?) {
    // Abandons the pending entry for the current destination and archive.
    presenter.cancelPasswordEntry(diId, archiveId)
  }
  
  public override fun hideProgress() {
    super.dismissProgressDialog()
  }
  
  public override fun displayPasswordRequest(destinationId: String, archiveId: String, repositoryObjectId: ItemId, password: String?) {}
  public override fun showInvalidPasswordError() {
    // The error stays until the next edit, when the TextWatcher clears it.
    passwordLayout.setError(getString(R.string.fragment_archive_password_invalid_password_message))
  }
  
  public override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    return inflater.inflate(R.layout.fragment_archive_password, container, false)
  }
  
  public override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    passwordLayout = view.findViewById(R.id.archive_password_password_layout)
    passwordField = view.findViewById(R.id.archive_password_password)
    savePasswordCheckBox = view.findViewById(R.id.archive_password_save_password_check_box)
    continueButton = view.findViewById(R.id.archive_password_continue_button)
    // Each edit clears any shown error and enables Continue only while the text is non-empty.
    passwordField.addTextChangedListener(object : TextWatcher {
      public override fun afterTextChanged(s: Editable) {
        passwordLayout.setError(null)
        continueButton.setEnabled(!s.isEmpty())
      }
      
      public override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
      public override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
    })
    passwordField.setOnEditorActionListener(TextView.OnEditorActionListener{ v: TextView, actionId: Int, event: KeyEvent? -> onEditorAction(v, actionId, event) })
    // Starts disabled because the field is empty when the view is first created.
    continueButton.setEnabled(false)
    continueButton.setOnClickListener(View.OnClickListener{ v -> onContinueClick(v) })
  }
  
  public override fun initPresenter() {
    // This key must match the name set in the ZalvaLixPresenter init block, or no retained
    // presenter is ever found.
    val savedInstance: ZalvaLixPresenter? = presentersHolder.findScreen("ZalvaLixFragmentPresenter") as ZalvaLixPresenter?
    // A retained presenter is reused only while it still belongs to the same destination and archive
    val savedZalvaLixPresenter: ZalvaLixPresenter? = if ((savedInstance != null && savedInstance.migrationArchiveId == diId && savedInstance.archiveId == archiveId)) savedInstance else null
    // A new presenter gets the same destination, archive, repository object and archive name that
    // this fragment holds.
    val zalvaLixPresenter: ZalvaLixPresenter = savedZalvaLixPresenter ?: ZalvaLixPresenter.create(diId, archiveId, repObjectId, archiveName)
    presenter = zalvaLixPresenter
    presentersHolder.attachScreen(presenter)
    // The scenario is set on every call, including when a retained presenter is reused.
    presenter.setScenario(navigation.getScenario<FilesScenario>(FilesScenario::class.java, requireContext(), fragmentNavigation))
  }
  
  private fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
    // Only IME_ACTION_GO submits; returning false for other actions leaves them to the default
    // editor handling.
    when (actionId) {
      EditorInfo.IME_ACTION_GO -> {
        submitPassword()
        return true
      }
    }
    return false
  }
  
  private fun onContinueClick(view: View) {
    // Unlike the Go-key path, the button hides the keyboard before submitting.
    KeyboardUtils2.hideKeyboard(passwordField.context, passwordField)
    submitPassword()
  }
  
  private fun submitPassword() {
    val password: String = passwordField.getText().toString()
    val savePassword: Boolean = savePasswordCheckBox.isChecked()
    // Sends the raw field text together with whether the password should be remembered.
    presenter.onPasswordEntered(diId, archiveId, repObjectId, password, savePassword)
  }
  
  public override fun onStop() {
    super.onStop()
    // Hides the keyboard when the screen stops, so it does not stay open over the next screen.
    KeyboardUtils2.hideKeyboard(passwordField.context, passwordField)
  }
  
  companion object {
    /**
     * The argument keys match those in ZalvaLixPresenter.create, plus "name" for the
     * destination name. The ItemId goes in as Serializable.
     */
    public fun create(destinationId: String, destinationName: String, archiveId: String, repositoryObjectId: ItemId, archiveName: String): ZalvaLixFragment {
      val fragment: ZalvaLixFragment = ZalvaLixFragment()
      val args: Bundle = Bundle()
      args.putString("di_id", destinationId)
      args.putString("name", destinationName)
      args.putString("archive_id", archiveId)
      args.putSerializable("rep_object_id", repositoryObjectId)
      args.putString("archive_name", archiveName)
      fragment.setArguments(args)
      return fragment
    }
  }
}
