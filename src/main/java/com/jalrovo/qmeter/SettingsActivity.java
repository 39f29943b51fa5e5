package com.jalrovo.qmeter;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

public class SettingsActivity extends AppCompatActivity implements View.OnClickListener {
  private Button backButton;
  private Button introButton;
  private RadioGroup radioGroup;
  private ImageButton backTopLeftButton;
  private TextView copyright;
  private boolean radioGroupInitialized = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_settings);

    backButton = findViewById(R.id.back);
    introButton = findViewById(R.id.intro);
    radioGroup = findViewById(R.id.radioGroup);
    copyright = findViewById(R.id.copyright);
    backTopLeftButton = findViewById(R.id.backTopLeft);

    copyright.setText(getCopyrightText());

    // Keeps the toggles acting as one choice: on each change, only the child whose id equals
    // checkedId stays checked. Every child of the group must be a ToggleButton, or the cast
    // throws.
    this.radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (!radioGroupInitialized)
          return;
        for (int i = 0; i < group.getChildCount(); i++) {
          ToggleButton view = (ToggleButton) group.getChildAt(i);
          view.setChecked(view.getId() == checkedId);
        }
      }
    });
    radioGroupInitialized = false;
    // The locale's language code picks the toggle to mark, and english is the default; a code such
    // as "es" matches no case and leaves R.id.english.
    final String lang = getResources().getConfiguration().locale.getLanguage();
    int checkedId = R.id.english;
    switch (lang) {
      case Settings.LANG_EN:
        checkedId = R.id.english;
        break;
      case Settings.LANG_DE:
        checkedId = R.id.german;
        break;
      case Settings.LANG_FR:
        checkedId = R.id.french;
        break;
      case Settings.LANG_IT:
        checkedId = R.id.italiano;
        break;
    }
    // The toggles are set directly here instead of through radioGroup.check, with the same
    // one-match rule as the listener.
    for (int i = 0; i < radioGroup.getChildCount(); i++) {
      ToggleButton view = (ToggleButton) radioGroup.getChildAt(i);
      view.setChecked(view.getId() == checkedId);
    }
    radioGroupInitialized = true;

    backButton.setOnClickListener(this);
    backTopLeftButton.setOnClickListener(this);
    introButton.setOnClickListener(this);

  }

  /**
   * Expects a ToggleButton whose parent is the RadioGroup; does nothing until onCreate has
   * finished its initial marking.
   */
  public void onToggle(View view) {
    if (!radioGroupInitialized)
      return;

    Settings settings = new Settings(getBaseContext());
    ((RadioGroup) view.getParent()).check(view.getId());
    // An id matching no case leaves the saved language unchanged.
    switch (view.getId()) {
      case R.id.english:
        settings.setLanguage(Settings.LANG_EN);
        break;
      case R.id.german:
        settings.setLanguage(Settings.LANG_DE);
        break;
      case R.id.french:
        settings.setLanguage(Settings.LANG_FR);
        break;
      case R.id.italiano:
        settings.setLanguage(Settings.LANG_IT);
        break;
    }
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      // Both back buttons close this screen the same way.
      case R.id.back:
      case R.id.backTopLeft:
        finish();
        break;
      case R.id.intro:
        // Clearing the intro-shown flag before starting MainActivity lets the intro run again;
        // this activity is not finished and stays on the back stack.
        Settings settings = new Settings(getBaseContext());
        settings.setIntroShown(false);
        Intent intent = new Intent(SettingsActivity.this, MainActivity.class);
        startActivity(intent);
    }
  }

  private String getCopyrightText() {
    return getResources().getString(R.string.copyright, getVersionName());
  }

  private String getVersionName() {
    PackageManager manager = getBaseContext().getPackageManager();
    String version = "";
    try {
      PackageInfo info = manager.getPackageInfo(getBaseContext().getPackageName(), 0);
      version = info.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    return version;
  }

}
