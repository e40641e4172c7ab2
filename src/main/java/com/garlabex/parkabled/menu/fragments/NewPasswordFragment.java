/*
 * Shows a set-new-password form whose username and email come from the query parameters of a Uri
 * passed in through setData, and posts the email and new password as JSON. setData has to be
 * called before the view is created for the fields to be filled. It is also needed before submit,
 * because getRequestURL reads the sptoken parameter from the same Uri. Save is enabled only while
 * the password is non-empty and the confirmation is non-empty and equal to it. On success the
 * response's refresh and access tokens and the displayed username are stored and the navigation is
 * reset; on failure a message is chosen from the status code.
 */
package com.garlabex.parkabled.menu.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garlabex.parkabled.MainActivity;
import com.garlabex.parkabled.R;
import com.garlabex.parkabled.json.newdata.NewPassword;
import com.garlabex.parkabled.menu.fragments.helper.RESTServiceRequest;
import com.garlabex.parkabled.utils.AppUtils;
import com.garlabex.parkabled.utils.Constants;
import com.garlabex.parkabled.utils.HTTPUtils;

import java.net.HttpURLConnection;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class NewPasswordFragment extends RESTServiceRequest {

    private Button buttonSubmit;

    private boolean passwordNotEmpty;
    private boolean conPasswordNotEmpty;


    private EditText password;
    private EditText conpassword;
    private TextView emailID;
    private TextView userName;

    /**
     * Link data holding the username, email and sptoken query parameters; it is null until setData
     * is called.
     */
    private Uri data;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootview = inflater.inflate(
                R.layout.fragment_new_password, container, false);

        // The superclass's onCreateView runs after inflation, but its return value is ignored and
        // this fragment's own view is returned.
        super.onCreateView(inflater, container, savedInstanceState);

        setHasOptionsMenu(true);

        //initialize user name, email, password and confirm password views
        //pre-populate user name and email from uri

        buttonSubmit = (Button) rootview.findViewById(R.id.save_newpwd);

        buttonSubmit.setEnabled(false);

        userName = (TextView) rootview.findViewById(R.id.newpwd_username);
        password = (EditText) rootview.findViewById(R.id.newpwd_pwd);
        conpassword = (EditText) rootview.findViewById(R.id.newpwd_conpwd);
        emailID = (TextView) rootview.findViewById(R.id.newpwd_email);

        // Without data the username and email views keep whatever the layout gives them.
        if(data!=null) {
            userName.setText(data.getQueryParameter("username"));
            emailID.setText(data.getQueryParameter("email"));
        }

        password.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                passwordNotEmpty = s.length() != 0;
                // the confirmation must still match after the password changes
                conPasswordNotEmpty = conpassword.getText().length() != 0
                        && password.getText().toString().equals(conpassword.getText().toString());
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
                // Compares the full texts, so a confirmation of abc against a password of abcd
                // stays false until the last character is typed, and any later edit re-checks it.
                conPasswordNotEmpty = (s.length() != 0) && password.getText().toString().equals(conpassword.getText().toString());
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
                // Only the email and password go into the request body; the username is used only
                // after success.
                NewPassword newPwdJsonObj = new NewPassword(emailID.getText().toString(),password.getText().toString());
                new RESTRequestTask().execute(newPwdJsonObj.getJSONString());
            }
        });

        return rootview;
    }

    private void setButtonVisible() {
        // Both flags must be true; & on two booleans gives the same result as &&.
        buttonSubmit.setEnabled(passwordNotEmpty & conPasswordNotEmpty);
    }

    @Override
    protected String getDialogMessage() {
        return resources.getString(R.string.changing_password);
    }

    @Override
    protected String getAlertFailedMessage(HttpResponse response) {
        // A missing response is treated as status 0 and gets the generic message.
        int code = response != null ? response.getStatusLine().getStatusCode() : 0;

        String message;

        // Status 400 with a body whose message value is x gives the generic failure text, a space
        // and x. A 400 body that is absent, is not JSON or lacks a message key gives the
        // invalid-details text, and any other status gives the generic text.
        if(code==HttpURLConnection.HTTP_BAD_REQUEST) {
            String jsonMsg = HTTPUtils.getBodyFromResponse(response);

            if(jsonMsg!=null) {
                try {
                    JSONObject json = new JSONObject(jsonMsg);
                    String msg = json.getString("message");
                    message = resources.getString(R.string.pwd_chg_failed)+" "+msg;
                } catch (JSONException e) {
                    message = resources.getString(R.string.pwd_chg_failed_inv_details);
                }
            } else {
                message = resources.getString(R.string.pwd_chg_failed_inv_details);
            }

        } else {
            message = resources.getString(R.string.pwd_chg_failed);
        }

        return message;
    }

    @Override
    protected String getAlertSuccessMessage() {
        return resources.getString(R.string.pwd_chg_successful);
    }

    @Override
    protected HashMap<String, String> getHeaders() {
        // Returns null, so no headers such as Authorization are added to this request.
        return null;
    }

    @Override
    protected int getRequestType() {
        return Constants.POST_METHOD;
    }

    @Override
    protected String getRequestURL() {
        // Appends the sptoken query parameter of data to the path, so data must have been set.
        return "https://api.example/app/resources/user/newpassword/"+ data.getQueryParameter("sptoken");
    }

    @Override
    protected void preProcessSuccessResponse(HttpResponse response) throws Exception {
        // Runs for a successful response: it stores both tokens from the response, records the
        // username shown in the form and rebuilds the navigation. The cast requires MainActivity
        // as host.
        MainActivity act = (MainActivity)getActivity();
        AppUtils.storeRefreshToken(act, response);
        AppUtils.storeAccessToken(act, response);
        act.addPrefsString("username", userName.getText().toString());
        act.resetNavigationItems();
    }

    public void setData(Uri data) {
        this.data = data;
    }
}
