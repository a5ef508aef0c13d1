/*
 * Runs a four-page onboarding walkthrough that leads to the login screen. onCreate sends a
 * logged-in user straight to device scanning. Otherwise it builds the page data, then the fade
 * animations, then the pager, in that order, because the adapter and the animation listener read
 * mIntroPages. Each page change sets the buttons (Skip and Next on early pages, Done on the last)
 * and cross-fades two stacked image views. Done opens login in a fresh task.
 */
package co.calrotor.app.module.intro;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;

import co.calrotor.app.OpenAppDataHandler;
import co.calrotor.app.R;
import co.calrotor.app.circleindicator.CirclePageIndicator;
import co.calrotor.app.module.login.LoginActivity;
import co.calrotor.app.module.scan.DeviceScanActivity;

public class IntroActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener, View.OnClickListener{

    private CirclePageIndicator mCirclePageIndicator;

    private ViewPager mViewPager;
    /**
     * Two stacked image views for the cross-fade: mIvIntroIn fades in the selected page's image,
     * while mIvIntroOut fades out the image that was showing.
     */
    private ImageView mIvIntroIn, mIvIntroOut;
    private Button mSkip, mNext, mDone;
    private Intro[] mIntroPages;
    private AlphaAnimation mAnimIn, mAnimOut;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // finish() does not end onCreate, so the layout, listeners and pager below are still set
        // up before the activity closes.
        if(OpenAppDataHandler.getInstance().isLoggedInUser()){
            startActivity(new Intent(IntroActivity.this, DeviceScanActivity.class));
            finish();
        }

        setContentView(R.layout.activity_intro);

        mCirclePageIndicator = findViewById(R.id.intro_cpi);
        mViewPager = findViewById(R.id.intro_vp);
        mIvIntroIn = findViewById(R.id.intro_iv_image_in);
        mIvIntroOut = findViewById(R.id.intro_iv_image_out);

        mSkip = findViewById(R.id.skip_btn);
        mNext = findViewById(R.id.next_btn);
        mDone = findViewById(R.id.done_btn);

        mSkip.setOnClickListener(this);
        mNext.setOnClickListener(this);
        mDone.setOnClickListener(this);

        createIntroData();
        createAnimation();
        initIntro();

    }

    private void createIntroData(){
        // Array order is page order. onPageSelected and onAnimationEnd look images up by pager
        // position, and the last-page check for position 3 matches these four entries.
        mIntroPages = new Intro[4];
        mIntroPages[0] = new Intro(R.string.one_title, R.string.one_desc, R.drawable.image1);
        mIntroPages[1] = new Intro(R.string.two_title, R.string.two_desc, R.drawable.image2);
        mIntroPages[2] = new Intro(R.string.three_title, R.string.three_desc, R.drawable.image3);
        mIntroPages[3] = new Intro(R.string.four_title, R.string.four_desc, R.drawable.image4);
    }

    private void createAnimation(){
        mAnimIn = new AlphaAnimation(0, 1);
        mAnimIn.setDuration(1000);
        mAnimOut = new AlphaAnimation(1, 0);
        mAnimOut.setDuration(1000);
        mAnimOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // After fading out, the out view takes the current page's image, so the next page
                // change fades away what was on screen. For example, moving from page 0 to 1
                // leaves image2 here.
                mIvIntroOut.setImageResource(mIntroPages[mViewPager.getCurrentItem()].getImgRes());
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

    }

    private void initIntro(){
        ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());

        for (Intro i : mIntroPages) {
            viewPagerAdapter.addFragment(IntroFragment.newInstance(i), "");
        }

        mViewPager.addOnPageChangeListener(this);
        mViewPager.setAdapter(viewPagerAdapter);
        mCirclePageIndicator.setViewPager(mViewPager);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Position 3 is the last of the four pages, where Done replaces Skip and Next.
        if(position == 3){
            mSkip.setVisibility(View.GONE);
            mNext.setVisibility(View.GONE);
            mDone.setVisibility(View.VISIBLE);
        }
        else{
            mDone.setVisibility(View.GONE);
            mSkip.setVisibility(View.VISIBLE);
            mNext.setVisibility(View.VISIBLE);
        }
        // The out view fades the old image away while the in view loads the newly selected
        // position's image and fades it in, both over 1000 ms.
        mIvIntroOut.startAnimation(mAnimOut);
        mIvIntroIn.setImageResource(mIntroPages[position].getImgRes());
        mIvIntroIn.startAnimation(mAnimIn);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.skip_btn:
                // Jumps to the last index, 3. onPageSelected then shows Done.
                mViewPager.setCurrentItem(mIntroPages.length - 1);
                break;
            case R.id.next_btn:
                // Next is hidden on the last page, so from the visible button this moves at most
                // to index 3.
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
                break;
            case R.id.done_btn:
                Intent intent = new Intent(IntroActivity.this, LoginActivity.class);
                // NEW_TASK with CLEAR_TASK clears the existing task, this activity included, so
                // Back from login does not return to the intro.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                overridePendingTransition(R.anim.enter, R.anim.exit);
                break;
        }
    }
}
