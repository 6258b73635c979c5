package com.elbefen.bjrs.activity;

/**
 * The title-bar base of Activity_NewsList, Activity_ModifyUserInfo, Activity_ShareWebView and
 * Activity_Advice: the same screen frame as Activity_FragmentBase (title bar, content appended into
 * mainlayout, login and logout observer).
 */
public class Activity_Base extends Activity_FragmentBase {
}
