/*
 * Requests a password reset for an email address. The submit button is enabled only while the
 * email field is non-empty. Pressing it hides the keyboard and runs the inherited request task
 * with no body. The overrides at the end supply the progress and alert texts, a GET request type,
 * no headers, and a URL built from the field's text when the request is made.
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

import com.garlabex.parkabled.R;
import com.garlabex.parkabled.menu.fragments.helper.RESTServiceRequest;
import com.garlabex.parkabled.utils.AppUtils;
import com.garlabex.parkabled.utils.Constants;

import java.util.HashMap;

import org.apache.http.HttpResponse;

public class ResetPasswordFragment extends RESTServiceRequest {

    private Button buttonSubmit;
    private EditText emailID;
    private boolean emailIDNotEmpty;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootview = inflater.inflate(R.layout.fragment_reset_password, container, false);
        // The view this call returns is ignored; the fragment returns its own inflated layout.
        super.onCreateView(inflater, container, savedInstanceState);
        setHasOptionsMenu(true);
        buttonSubmit = (Button) rootview.findViewById(R.id.save_reset);
        buttonSubmit.setEnabled(false);
        emailID = (EditText) rootview.findViewById(R.id.reset_email);
        emailID.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Recomputed on every edit, so emptying the field disables submit again.
                emailIDNotEmpty = s.length() != 0;
                setButtonVisible();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        buttonSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // hide the keyboard
                AppUtils.hideKeyboard(getActivity());

                // No body is passed; the email reaches the server only through the URL built by
                // getRequestURL.
                new RESTRequestTask().execute();
            }
        });
        return rootview;
    }

    private void setButtonVisible() {
        buttonSubmit.setEnabled(emailIDNotEmpty);
    }

    @Override
    protected String getDialogMessage() {
        return resources.getString(R.string.request_pwd_reset);
    }

    @Override
    protected String getAlertFailedMessage(HttpResponse response) {
        return resources.getString(R.string.request_pwd_reset_fail);
    }

    @Override
    protected String getAlertSuccessMessage() {
        return resources.getString(R.string.request_pwd_reset_success);
    }

    @Override
    protected HashMap<String, String> getHeaders() {
        // No headers are sent, unlike the report request, which adds a bearer token.
        return null;
    }

    @Override
    protected int getRequestType() {
        return Constants.GET_METHOD;
    }

    @Override
    protected String getRequestURL() {
        // the user's input is encoded so it stays a single path segment
        return "https://backend.example/parkabled/resources/user/passwordreset/" + Uri.encode(emailID.getText().toString());
    }
}
