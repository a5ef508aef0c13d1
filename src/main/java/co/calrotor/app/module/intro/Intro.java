/*
 * Immutable value for one intro page holding three resource ids. IntroFragment passes on the title
 * and text ids, and the activity shows the image.
 */
package co.calrotor.app.module.intro;

/**
 * One intro page: string resources for its title and text, and its image resource.
 */
public class Intro {

    private int mTitle;
    private int mDesc;
    private int mImgRes;

    public Intro(int title, int desc, int imgRes) {
        mTitle = title;
        mDesc = desc;
        mImgRes = imgRes;
    }

    public int getTitle() {
        return mTitle;
    }

    public int getDesc() {
        return mDesc;
    }

    public int getImgRes() {
        return mImgRes;
    }
}
