/*
 * Shows a scrollable list of navigation items plus one extra trailing row. That row shows a
 * progress indicator while more items may load and a logo once they may not. Row taps report their
 * position to the NavigationListener, and scrolling to the trailing row asks it for more documents
 * while loadMore holds. selectPosition highlights a row and smooth-scrolls so that the row's
 * center sits near the middle of the content height. The adapter holds the same list object, so it
 * sees changes to that list once notifyDataSetChanged runs.
 */
package ru.vellevan.bfm.view.pad;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import ru.vellevan.bfm.R;
import ru.vellevan.bfm.activity.PadDocumentDetailsActivity;
import ru.vellevan.bfm.util.Log;
import ru.vellevan.bfm.view.interfaces.INavigationItem;
import ru.vellevan.bfm.view.interfaces.NavigationListener;

public class DocumentNavigationView extends RelativeLayout implements AbsListView.OnScrollListener {
	
	private static final String TAG = "[BFM] DocumentNavigationFragment"; 
	private ListView list;
	private NavigationAdapter adapter;
	
	private NavigationListener navigationListener;
	
	private ArrayList<? extends INavigationItem> items;
	
	private Context context;
	
	private boolean loadMore = true;
	
	/**
	 * -1 means not yet computed; getNavigationScrollOffset fills it in once and then reuses it.
	 */
	private int navigationScrollOffset = -1;
	
	
	/**
	 * This constructor inflates nothing, so setItems must run before the list or adapter is used.
	 */
	public DocumentNavigationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context= context;
	}
	
	public DocumentNavigationView(Context context, ArrayList<? extends INavigationItem> items, boolean loadMore) {
		super(context);
		
		this.context = context;
		setItems(items, 0, loadMore);
	}

	
	
	public void setItems(ArrayList<? extends INavigationItem> items, int initPosition, boolean loadMore) {
		
		this.items = items;
		this.loadMore = loadMore;
		
		inflate(context, R.layout.pad_navigation_view_layout, this);
		
		list = (ListView) findViewById(R.id.list);
		// This view gets the list's scroll events, which drive loading of the next documents.
		list.setOnScrollListener(this);
		
		initList(context, initPosition);
	}
	
	
	public void setNavigationListener(NavigationListener l) {
		this.navigationListener = l;
	}

	
	public void notifyDataSetChanged(int updateListSize) {
		
		// Zero new items means the end has been reached: loading stops and the trailing row
		// switches to the logo.
		if(updateListSize == 0) {
			loadMore = false;
			adapter.setLoadMore(loadMore);	
		}
		if (adapter != null) {
			adapter.notifyDataSetChanged();	
		}
	}
	
	
	
	/**
	 * Only changes whether scrolling asks for more; the adapter's trailing row keeps its own flag.
	 */
	public void setLoadMore(boolean loadMore) {
		this.loadMore = loadMore;
	}
	
	
	@SuppressLint("NewApi")
	public void selectPosition(final int position) {
		
		adapter.setSelecedPosition(position);
		
		// Posted so that the list has laid out its rows before the offset is measured from its
		// first child.
		list.post(new Runnable() {
			
			@Override
			public void run() {
				
				final int offset = getNavigationScrollOffset();
				
				// A negative offset, including -1 when measuring failed, is clamped to 0, which
				// puts the row at the top.
				list.smoothScrollToPositionFromTop(position, Math.max(0, offset));
				
				// Redraws the rows so that the new highlight shows.
				adapter.notifyDataSetChanged();
			}
		});
	}
	
	
	public NavigationAdapter getadAdapter(){
		return adapter;
	}
	
	
	private void initList(Context context, final int initPosition) {
		
		adapter = new NavigationAdapter(context, items, loadMore);
		// This can run before setAdapter because the scroll itself is posted and runs after the
		// adapter is set.
		selectPosition(initPosition);
		
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if (navigationListener != null) {
					navigationListener.moveToPosition(position);
				}
			}
		});
	}
	
	

	
	
	private int getNavigationScrollOffset() {
		
		if (navigationScrollOffset == -1) {
			
			try {
				
				
				// Example: rows 80 px high and a content height of 1000 give 500 - 40 = 460, which
				// centers the row.
				int offset = list.getChildAt(0).getHeight() / 2;
				navigationScrollOffset = PadDocumentDetailsActivity.getContentHeight() / 2 - offset;
				
			} catch (Exception e) {
				
				Log.w(TAG, "Can't get offset," + (list == null ? "list is null" : "list is not null, first child: " + list.getChildAt(0)));
			}
		}
		
		return navigationScrollOffset;
	}

	
	
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
		// The total count includes the trailing row: first 10, 5 visible and a total of 15 count
		// as reaching the end.
		boolean isLastVisible = firstVisibleItem + visibleItemCount >= totalItemCount;
		
		if (loadMore && isLastVisible && navigationListener != null) {
			
			// Called on every scroll event while the end is visible and loadMore holds.
			navigationListener.loadNextDocuments();
		} 
	}
	
	
	public static class NavigationAdapter extends BaseAdapter {
		
		private Context context;
		private ArrayList<? extends INavigationItem> items;
		
		/**
		 * Starts at 0, so the first row is highlighted until another position is selected.
		 */
		private int selecedPosition;
		private boolean loadMore;
		
		public NavigationAdapter(Context context, ArrayList<? extends INavigationItem> items, boolean loadMore) {
			super();
			
			this.context = context;
			this.items = items;
			this.loadMore = loadMore;
		}

		@Override
		public int getCount() {
			// One more than the number of items, for the trailing progress or logo row.
			return items.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}
		

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		
		public void setLoadMore(boolean loadMore){
			this.loadMore = loadMore;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder holder;
			
			if (convertView == null) {
				
				holder = new ViewHolder();
				
				convertView = View.inflate(context, R.layout.pad_navigation_item, null);
				holder.date = (TextView) convertView.findViewById(R.id.date_text);
				holder.title = (TextView) convertView.findViewById(R.id.title_text);
				holder.progress = convertView.findViewById(R.id.navigation_item_progress);
				holder.logoStub = convertView.findViewById(R.id.navigation_item_logo);
				
				convertView.setTag(holder);
				
			} else {
				
				holder = (ViewHolder) convertView.getTag();
			}
			
			// check viewType
			if (position < items.size()) {
				
				holder.date.setVisibility(View.VISIBLE);
				holder.title.setVisibility(View.VISIBLE);
				holder.progress.setVisibility(View.GONE);
				holder.logoStub.setVisibility(View.GONE);
				
				INavigationItem item = (INavigationItem) getItem(position);
				
				holder.date.setText(item.getNavigationDate());
				holder.title.setText(item.getNavigationTitle());
				
				//if document has been viewed, than mark it by gray color
				holder.date.setTextColor(item.isReaded() ? context.getResources().getColor(R.color.text_gray) : context.getResources().getColor(R.color.pink));
				holder.title.setTextColor(item.isReaded() ? context.getResources().getColor(R.color.text_gray) : Color.BLACK);
				
				// Transparent clears the highlight left on a recycled row.
				convertView.setBackgroundColor(selecedPosition == position ? context.getResources().getColor(R.color.pad_navigation_selector_color) : Color.TRANSPARENT);
				// A clickable row consumes its own taps; non-clickable rows let the ListView fire
				// onItemClick, and the clickable trailing row does not.
				convertView.setClickable(false);
				
			} else {
				
				holder.date.setVisibility(View.GONE);
				holder.title.setVisibility(View.GONE);
				if(loadMore) {
					holder.progress.setVisibility(View.VISIBLE);
					holder.logoStub.setVisibility(View.GONE);	
				} else {
					holder.progress.setVisibility(View.GONE);
					holder.logoStub.setVisibility(View.VISIBLE);
				}
				convertView.setBackgroundColor(Color.TRANSPARENT);
				convertView.setClickable(true);	
			}
			
			return convertView;
		}
		
		
		public void setSelecedPosition(int selecedPosition) {
			this.selecedPosition = selecedPosition;
		}
		
		
		private class ViewHolder {
			
			public TextView date;
			public TextView title;
			public View logoStub;
			public View progress;
		}
	}
}
