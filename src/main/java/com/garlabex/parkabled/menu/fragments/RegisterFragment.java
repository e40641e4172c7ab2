/*
 * Shows a four-field registration form and posts the username, password and email as JSON to
 * create an account. Each field's watcher keeps a non-empty flag and calls setButtonVisible, which
 * also compares the password with its confirmation. The email field's focus listener empties a
 * mismatched confirmation. Failures are mapped to messages by status code, with the server's
 * message appended for a bad request. On success the response's refresh and access tokens and the
 * username are stored and the navigation items are reset.
 */
package com.garlabex.parkabled.menu.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.garlabex.parkabled.MainActivity;
import com.garlabex.parkabled.R;
import com.garlabex.parkabled.json.newdata.RegisterJSON;
import com.garlabex.parkabled.menu.fragments.helper.RESTServiceRequest;
import com.garlabex.parkabled.utils.AppUtils;
import com.garlabex.parkabled.utils.Constants;
import com.garlabex.parkabled.utils.HTTPUtils;

import java.net.HttpURLConnection;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterFragment extends RESTServiceRequest {

    private Button buttonSubmit;

    /**
     * Whether each of the four fields currently holds text; none of these flags checks the
     * password match.
     */
    private boolean passwordNotEmpty;
    private boolean conPasswordNotEmpty;
    private boolean emailIDNotEmpty;
    private boolean userNameNotEmpty;


    private EditText password;
    private EditText conpassword;
    private EditText emailID;
    private EditText userName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootview = inflater.inflate(
                R.layout.fragment_register, container, false);

        // The superclass's onCreateView runs after inflation, but its return value is ignored and
        // this fragment's own view is returned.
        super.onCreateView(inflater, container, savedInstanceState);

        setHasOptionsMenu(true);

        buttonSubmit = (Button) rootview.findViewById(R.id.save_reg);

        // Save starts disabled and is turned on only by setButtonVisible.
        buttonSubmit.setEnabled(false);

        userName = (EditText) rootview.findViewById(R.id.reg_username);
        password = (EditText) rootview.findViewById(R.id.reg_pwd);
        conpassword = (EditText) rootview.findViewById(R.id.reg_conpwd);
        emailID = (EditText) rootview.findViewById(R.id.reg_email);

        userName.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each watcher re-evaluates the whole condition, so an edit to any field can
                // enable or disable Save.
                userNameNotEmpty = s.length() != 0;
                setButtonVisible();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        password.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Changing the password also changes the match check in setButtonVisible, so Save
                // can switch off here even if the confirmation is untouched.
                passwordNotEmpty = s.length() != 0;
                setButtonVisible();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });



        conpassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Equality with the password is checked in setButtonVisible.
                conPasswordNotEmpty = s.length() != 0;
                setButtonVisible();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // When the email field gains focus, a confirmation that differs from the password is
        // emptied, which fires its watcher and disables the button.
        emailID.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    // For example, with a password of abcd and a confirmation of abc, focusing the
                    // email field clears the confirmation and the user must retype it.
                    if (!password.getText().toString().equals(conpassword.getText().toString())) {
                        conpassword.setText("");
                        conpassword.setSelected(true);
                    }
                }
            }
        });


        emailID.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                emailIDNotEmpty = s.length() != 0;
                setButtonVisible();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        buttonSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.hideKeyboard(getActivity());
                ((MainActivity)getActivity()).cleanup();
                // The body is built from the field texts at click time; the username read here is
                // also the one saved on success.
                RegisterJSON rJsonObj = new RegisterJSON(userName.getText().toString(),password.getText().toString(),emailID.getText().toString());
                new RESTRequestTask().execute(rJsonObj.getJSONString());
            }
        });

        return rootview;
    }

    private void setButtonVisible() {
        // The button stays enabled only while all four fields are non-empty and the confirmation
        // equals the password. The booleans are combined with &, which here is the same as &&.
        buttonSubmit.setEnabled(userNameNotEmpty & passwordNotEmpty & conPasswordNotEmpty & emailIDNotEmpty
                & password.getText().toString().equals(conpassword.getText().toString()));
    }

    @Override
    protected String getDialogMessage() {
        return resources.getString(R.string.registering);
    }

    @Override
    protected String getAlertFailedMessage(HttpResponse response) {
        // A missing response counts as status 0 and falls through to the generic failure text.
        int code = response != null ? response.getStatusLine().getStatusCode() : 0;

        String message;

        // For status 400, the body's message value is appended to the failure text, so a message
        // of x gives the text, a space and x. A missing body, invalid JSON or a missing message
        // key gives the invalid-details text instead.
        if(code==HttpURLConnection.HTTP_BAD_REQUEST) {
            String jsonMsg = HTTPUtils.getBodyFromResponse(response);

            if(jsonMsg!=null) {
                try {
                    JSONObject json = new JSONObject(jsonMsg);
                    String msg = json.getString("message");
                    message = resources.getString(R.string.reg_failed)+" "+msg;
                } catch (JSONException e) {
                    message = resources.getString(R.string.reg_failed_inv_details);
                }
            } else {
                message = resources.getString(R.string.reg_failed_inv_details);
            }

        } else if (code==HttpURLConnection.HTTP_CONFLICT) {
            // Status 409 is reported as an existing user; every other status gets the generic
            // text.
            message = resources.getString(R.string.reg_failed_user_exist);
        } else {
            message = resources.getString(R.string.reg_failed);
        }

        return message;
    }

    @Override
    protected String getAlertSuccessMessage() {
        return resources.getString(R.string.reg_success);
    }

    @Override
    protected HashMap<String, String> getHeaders() {
        // Returns null, so registration sends no Authorization header.
        return null;
    }

    @Override
    protected int getRequestType() {
        return Constants.POST_METHOD;
    }

    @Override
    protected String getRequestURL() {
        return "https://api.example/app/resources/user/create";
    }

    @Override
    protected void preProcessSuccessResponse(HttpResponse response) throws Exception {
        // Runs for a successful response: it stores the refresh and access tokens the response
        // carries, saves the username from the form and rebuilds the navigation. The cast requires
        // MainActivity as host.
        MainActivity act = (MainActivity)getActivity();
        AppUtils.storeRefreshToken(act, response);
        AppUtils.storeAccessToken(act, response);
        act.addPrefsString("username", userName.getText().toString());
        act.resetNavigationItems();
    }
}
