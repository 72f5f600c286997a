/*
 * Pages through a list of rubrics with one fragment per page, repeating the list five times so
 * that position modulo the list size selects the rubric. getItem picks the fragment type from the
 * rubric id. instantiateItem gives each fragment a RubricPagerItemInfo for its position and keeps
 * live fragments in a SparseArray keyed by position, which destroyItem clears. RubricPagerItemInfo
 * passes refresh start and finish to the shared IRefreshIndicator with its position and remembers
 * whether a refresh is running.
 */
package ru.vellevan.bfm.fragment.pad;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.ViewGroup;

import com.directionalviewpager.DirectionalViewPager;

import java.util.List;

import org.apache.commons.lang.IllegalClassException;

import ru.vellevan.bfm.activity.interfaces.IRefreshIndicator;
import ru.vellevan.bfm.dao.DocumentDAO;
import ru.vellevan.bfm.fragment.interfaces.IDocumentsUpdate;
import ru.vellevan.bfm.model.Rubric;
import ru.vellevan.bfm.util.Log;
import ru.vellevan.bfm.util.MainHelper;

public class RubricPagerAdapter extends FragmentStatePagerAdapter {

    private SparseIntArray positionMap;
    private List<Rubric> rubricList;
	private SparseArray<Fragment> loadedeFragments;
	private IRefreshIndicator refreshIndicator;

    public RubricPagerAdapter(FragmentManager fm, List<Rubric> rubricList, IRefreshIndicator refreshIndicator) {
        super(fm);
        this.rubricList = rubricList;
		this.refreshIndicator = refreshIndicator;
		loadedeFragments = new SparseArray<Fragment>();
        // Maps rubric id to its index in the list; if an id appears twice, the later index wins.
        positionMap = new SparseIntArray();
        int index = 0;
        for (Rubric r : rubricList) {
            positionMap.put(r.id, index);
            index++;
        }
    }

    public Integer getItemPositionByRubric(Rubric r) {
        return getItemPositionByRubric(r.id);
    }

    public Integer getItemPositionByRubric(int rubricId) {
        // SparseIntArray returns 0 for an absent key, so an unknown rubric id gives the same
        // position as the first rubric.
        return positionMap.get(rubricId);
    }

	public IDocumentsUpdate getCurrentUpdatingItem(DirectionalViewPager parent) {
		int current = MainHelper.getCurrentPositionOfDirectionalViewPager(parent);
        Log.d("tag", "getCurrentForUpdateItem -> " + current);
		// Null when no fragment is currently instantiated at that position.
		return (IDocumentsUpdate) loadedeFragments.get(current);
    }
    
    public IDocumentsUpdate getUpdatingItem(int position) {
        Log.d("tag", "getCurrentForUpdateItem -> " + position);
        return (IDocumentsUpdate) loadedeFragments.get(position);
    }


	@Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment instaneatedFragment = (Fragment) super.instantiateItem(container, position);
        // Every page must implement IDocumentsUpdate; any other fragment throws
        // IllegalClassException.
        if (instaneatedFragment instanceof IDocumentsUpdate) {
			((IDocumentsUpdate) instaneatedFragment).setPagerItemInfo(new RubricPagerItemInfo(position, refreshIndicator));
            loadedeFragments.put(position, instaneatedFragment);
        } else {
            throw new IllegalClassException("The fragment must implement IDocumentsUpdate");
        }
        return instaneatedFragment;
    }

    private int getItemId(int position) {
        // Wraps a pager position onto the rubric list; with 4 rubrics, position 9 gives 9 % 4 = 1.
        return position % rubricList.size();
	}

	public Rubric getRubric(int position) {
		return rubricList.get(getItemId(position));
	}

	@Override
	public Fragment getItem(int position) {
		Rubric r = getRubric(position);
        Fragment f;
        switch (r.id) {
        case Rubric.BLOGS_RUBRIC_ID:
            f = PadBlogAndFocusFragment.blog();
            break;
        case Rubric.FOCUS_RUBRIC_ID:
            f = PadBlogAndFocusFragment.focus();
            break;
        case Rubric.PHOTO_OF_THE_DAY:
            f = new PadPhotoDayFragment();
            break;
        default:
            // Any other rubric gets a document list filtered by its rubricID and titled with its
            // title.
            f = PadDocumentListFragment.create(r.rubricID, DocumentDAO.DocumentParentType.Rubric, r.title);
        }
        return f;
    }

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
        ((IDocumentsUpdate) loadedeFragments.get(position)).setPagerItemInfo(null);
		loadedeFragments.remove(position);
		super.destroyItem(container, position, object);
	}

	@Override
	public int getCount() {
		// Five copies of the rubric list, for example 4 rubrics give 20 pages.
		return rubricList.size() * 5;
	}

	public static class RubricPagerItemInfo {
		private int position;
		private IRefreshIndicator refreshIndicator;
		private boolean isRefresing = false;

		public RubricPagerItemInfo(int position,
				IRefreshIndicator refreshIndicator) {
			this.position = position;
			this.refreshIndicator = refreshIndicator;
		}

		/**
		 * Sets the flag before notifying so the indicator sees the refresh as running for this
		 * position.
		 */
		public void onRefreshStart() {
			isRefresing = true;
			refreshIndicator.onRefreshStart(position);
		}

		public void onRefreshFinished() {
			isRefresing = false;
			refreshIndicator.onRefreshFinished(position);
		}

		public boolean isRefresing() {
			return isRefresing;
		}

	}
}
