/*
 * Base activity that reaches the one application-wide component; it assumes the application object
 * is BrivivelApplication, or the cast fails.
 */
package com.brivivel.android.app.activities.base;

import android.support.v7.app.AppCompatActivity;

import com.brivivel.android.app.BrivivelApplication;
import com.brivivel.android.app.dagger.AppStageComponent;

public abstract class BaseAppActivity extends AppCompatActivity {
    protected AppStageComponent getComponent() {
        return ((BrivivelApplication) getApplication()).getComponent();
    }
}
