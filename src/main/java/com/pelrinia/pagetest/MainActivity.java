/*
 * Screen that only inflates the activity_main layout when created and has no state or behaviour of
 * its own.
 */
package com.pelrinia.pagetest;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }
}
