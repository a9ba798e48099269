package com.dalvevio.LovePics;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvevio.LovePics.database.DatabaseUtils;
import com.dalvevio.LovePics.database.ads.PremiumAdManager;
import com.dalvevio.LovePics.database2.AppFlags;
import com.dalvevio.LovePics.database2.AppState;
import com.dalvevio.LovePics.database2.DatabaseSetupTask;
import com.dalvevio.LovePics.fragments.AboutUsFragment;
import com.dalvevio.LovePics.fragments.NewsListFragment;
import com.dalvevio.LovePics.fragments.ShareFragment;
import com.dalvevio.LovePics.fragments.SmsCategoryFragment;
import com.dalvevio.LovePics.utils.AppConstants;
import com.dalvevio.LovePics.utils.FacebookLoginDialogFragment;
import com.dalvevio.LovePics.utils.NicknameDialogFragment;
import com.dalvevio.LovePics.utils.ReportDialogFragment;
import com.dalvevio.LovePics.utils.SyncAlarmScheduler;
import com.dalvevio.LovePics.utils.UserAuthHelper;
import com.parse.ParseUser;

import java.util.ArrayList;

/**
 * The main screen: a drawer, the categories once the database is in place, and the lists, share
 * and about screens in content_frame.
 */
public class HomeActivity extends AppCompatActivity implements
        NicknameDialogFragment.NicknameChangeListener,
        FacebookLoginDialogFragment.FacebookLoginListener,
        NavigationView.OnNavigationItemSelectedListener {

    private static final int FACEBOOK_LOGIN = 20;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private TextView nicknameView;
    private PremiumAdManager ads;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        nicknameView = (TextView) navigationView.getHeaderView(0).findViewById(R.id.nikname);

        new SyncAlarmScheduler(this).networkChange(0);

        ads = AppState.getInstance().getAdmobesviews();
        ads.createAds();
        ads.createAdInterstitials();
        ads.AddAdViewSmall((LinearLayout) findViewById(R.id.banner));
        showUpdateDialog();

        // After a recreation the fragments come back by themselves.
        if (savedInstanceState == null) {
            DatabaseSetupTask setupTask = new DatabaseSetupTask(this);
            if (setupTask.getState() == DatabaseSetupTask.SetupState.READY) {
                showStartScreen();
            } else {
                setupTask.setListener(new DatabaseSetupTask.CompletionListener() {
                    @Override
                    public void complete(boolean wasSuccessful, Exception exception) {
                        if (wasSuccessful && !isFinishing()) {
                            showStartScreen();
                        } else if (!wasSuccessful) {
                            AppState.getInstance().sendErorrtoParse(exception, "HomeActivity.setup");
                        }
                    }
                });
            }
        }
    }

    /**
     * The categories, and on top of them what the starting intent asks for: a post of a shared
     * link, or the pictures another app shares.
     */
    private void showStartScreen() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, new SmsCategoryFragment(), SmsCategoryFragment.class.getName())
                .commitAllowingStateLoss();
        Intent intent = getIntent();
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            openList(6, intent.getData().getLastPathSegment(), getString(R.string.app_name));
        } else if (Intent.ACTION_SEND.equals(intent.getAction())) {
            ArrayList<Uri> uris = new ArrayList<>();
            uris.add((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM));
            showFragment(ShareFragment.create(uris));
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            showFragment(ShareFragment.create(uris));
        }
    }

    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment, fragment.getClass().getName())
                .addToBackStack(fragment.getClass().getName())
                .commitAllowingStateLoss();
    }

    /**
     * A new list must not take over the list that the last one left in AppState.
     */
    private void openList(int type, String id, String title) {
        AppState.getInstance().setRssNewsLists(null);
        showFragment(NewsListFragment.create(type, id, title));
    }

    private void showUpdateDialog() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            if (prefs.getInt("newVerstion", 0) > versionCode) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.update_title)
                        .setMessage(R.string.update_message)
                        .setCancelable(prefs.getBoolean("updateAppDailogCancelable", true))
                        .setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse(prefs.getString("play_store", ""))));
                            }
                        })
                        .show();
            }
        } catch (PackageManager.NameNotFoundException e) {
            AppState.getInstance().sendErorrtoParse(e, "HomeActivity.showUpdateDialog");
        }
    }

    /**
     * The header shows the nickname; the admins' item and the account items follow the user.
     */
    private void updateDrawer() {
        nicknameView.setText(UserAuthHelper.getNikname());
        UserAuthHelper.AuthState state = UserAuthHelper.curentUsersAuthraise();
        boolean signedIn = state == UserAuthHelper.AuthState.useremailverified
                || state == UserAuthHelper.AuthState.useremailnotverified;
        ParseUser user = ParseUser.getCurrentUser();
        Menu menu = navigationView.getMenu();
        menu.findItem(R.id.nav_waiting).setVisible(user != null && user.getBoolean("Admin"));
        menu.findItem(R.id.nav_nickname).setVisible(signedIn);
        menu.findItem(R.id.nav_login).setVisible(!signedIn);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        drawerLayout.closeDrawer(GravityCompat.START);
        switch (item.getItemId()) {
            case R.id.nav_categories:
                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                break;
            case R.id.nav_favourites:
                openList(2, null, getString(R.string.favourites));
                break;
            case R.id.nav_share:
                showFragment(ShareFragment.create(null));
                break;
            case R.id.nav_waiting:
                openList(5, null, getString(R.string.waiting_posts));
                break;
            case R.id.nav_mark_read:
                markAllRead();
                break;
            case R.id.nav_nickname:
                new NicknameDialogFragment().show(getSupportFragmentManager(), "nicknameDialog");
                break;
            case R.id.nav_login:
                FacebookLoginDialogFragment.create().show(getSupportFragmentManager(), "loginDialog");
                break;
            case R.id.nav_report:
                ReportDialogFragment.create("APPREPORTE").show(getSupportFragmentManager(), "reportDialog");
                break;
            case R.id.nav_settings:
                startActivity(new Intent(this, SettingsActivites.class));
                break;
            case R.id.nav_about:
                showFragment(new AboutUsFragment());
                break;
            case R.id.nav_channel:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConstants.telegramUrl)));
                break;
        }
        return true;
    }

    private void markAllRead() {
        DatabaseUtils.MarkAllReaded(AppState.getInstance().openDatabase());
        AppState.getInstance().closeDatabase();
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (shown instanceof SmsCategoryFragment) {
            ((SmsCategoryFragment) shown).allIsReaded();
        } else if (shown instanceof NewsListFragment) {
            ((NewsListFragment) shown).allIsReaded();
        }
    }

    @Override
    public void onFacebookCliked() {
        startActivityForResult(new Intent(this, ParseFacebookHelper.class), FACEBOOK_LOGIN);
    }

    @Override
    public void change(String newNickName) {
        nicknameView.setText(newNickName);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 99) {
            Fragment shown = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            // A tap on a post's author comes back as "nikName": the shown list takes that author's posts.
            if (data != null && "nikName".equals(data.getAction())) {
                ((NewsListFragment) shown).MainActiviytupdateFragments(data.getStringExtra("Auther"), 3);
                ((NewsListFragment) shown).setSelection();
            } else if (shown instanceof NewsListFragment) {
                shown.onActivityResult(requestCode, resultCode, data);
            }
        } else if (requestCode == FACEBOOK_LOGIN && data != null && data.hasExtra("nikName")) {
            updateDrawer();
            change(data.getStringExtra("nikName"));
        }
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppFlags.paused = false;
        ads.onReuseumeSmale();
        updateDrawer();
    }

    @Override
    protected void onPause() {
        AppFlags.paused = true;
        ads.onpauseSmale();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        ads.ondestroy();
        super.onDestroy();
    }
}
