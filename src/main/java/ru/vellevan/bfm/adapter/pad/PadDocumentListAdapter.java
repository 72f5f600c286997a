/*
 * Lays a sorted document list out as pager pages of columns, computed either synchronously in the
 * constructor or in a background AsyncTask whose result replaces the column map on the UI thread
 * before the pager is notified. The map uses key 0 for an optional first column, holding the first
 * document with a big image, and keys from 1 up for regular columns; one extra page after the
 * columns shows a loading placeholder. Each column page returns an empty frame at once and fills
 * it when a thread-pool task has built its ColumnView, and destroyItem cancels that task and
 * releases the view. Page widths come from the fragment's page areas and, in collapsed mode, are
 * divided by their total so that every page fits in one screen width.
 */
package ru.vellevan.bfm.adapter.pad;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import ru.vellevan.bfm.R;
import ru.vellevan.bfm.fragment.pad.PadDocumentListFragment;
import ru.vellevan.bfm.model.Document;
import ru.vellevan.bfm.model.pad.ColumnItem;
import ru.vellevan.bfm.model.pad.ColumnOfDocuments;
import ru.vellevan.bfm.view.pad.ColumnView;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class PadDocumentListAdapter extends PagerAdapter {

    private static final String TAG = "[BFM] PadDocumentListAdapter";

    private ArrayList<Document> items;
    private Context context;
    /**
     * Columns keyed by number: key 0 holds the first view when one exists, and regular columns use
     * keys 1, 2 and so on.
     */
    private SparseArray<ColumnOfDocuments> columns;
    private OnColumnItemClickLIstener itemClickListener;
    private OnColumnItemLongClickLIstener itemLongClickListener;
    private boolean collapsedMode = false;
    /**
     * Whether key 0 is present; it decides whether page positions map to keys directly or shifted
     * by one.
     */
    private boolean withFirstView;
    private String rubricTitle;
    /**
     * Sum of all uncollapsed page widths, placeholder page included; stays 1 when there are no
     * columns.
     */
    private float columnsArea;
    /**
     * Pending column-building tasks keyed by page position, cancelled in destroyItem and release.
     */
    private SparseArray<AsyncTask<Void, Void, ColumnView>> taskPool;
    /**
     * Finished ColumnViews keyed by page position, released in destroyItem.
     */
    private SparseArray<ColumnView> columsPool;
    private AsyncTask<Void, Void, SparseArray<ColumnOfDocuments>> distribTask;
    
	public PadDocumentListAdapter(ArrayList<Document> data, Context activity, String rubric) {
		
        context = activity;
        
        rubricTitle = rubric;
        
        columns = new SparseArray<ColumnOfDocuments>();
        
        items = data;
        
        Log.d(TAG, "[update] PadDocumentListAdapter: constructor");
        // The first distribution runs synchronously with no task, so it cannot be cut short;
        // withFirstView and columnsArea are derived from its result and must come after it.
        columns = this.refreshDistribution(null);
        
        withFirstView = columns.get(0)!=null;
        
        columnsArea = calculateColumnsArea();
        
        taskPool = new SparseArray<AsyncTask<Void, Void, ColumnView>>();
        columsPool = new SparseArray<ColumnView>();
	}
	
    public void setCollapsedMode(boolean collapsed) {
        collapsedMode = collapsed;
    }

	public void setItemClickListener(OnColumnItemClickLIstener lst) {
		itemClickListener = lst;
	}
	
	public void setItemLongClickListener(OnColumnItemLongClickLIstener lst) {
		itemLongClickListener = lst;
	}
	
	public ArrayList<Document> getData() {
		return items;
	}
	
	/**
	 * Each update is matched by documentID against the current list and copied into the first
	 * match; updates with no match are dropped. Neither sorting nor redistribution happens here.
	 */
	public void updateDocuments(List<Document> updated) {		
		if(updated == null || updated.size()==0){
			Log.d("tag", "[update] DocumentListAdapter:updateDocuments failed - updated array is NULL or empty");
			return;
		}
		Log.d("tag", "[update] DocumentListAdapter:updateDocuments ("+updated.size()+")");

		for(Document update : updated){		
			int id = update.documentID;
			for(Document d : this.items){
				if(d.documentID==id){
					Log.d("tag", "[update] DocumentListAdapter:updateDocuments: updating document in list, id: "+id);
					update.copyTo(d);
					break;
				}
			}				
		}			
	}
	
	/**
	 * The pager is notified only after the background redistribution finishes, when its columns
	 * take the place of the old ones; a newer call cancels the older one, so its callback never
	 * fires.
	 */
	@Override
	public void notifyDataSetChanged() {
		Log.d(TAG, "[update] notifyDataSetChanged");
        // Sorting runs on the calling thread before the background task reads the list, and the
        // order comes from Document's compareTo.
        sortData();
        refreshDistributionAsync(new DistributionCallback() {
            @Override
            public void onRefreshed() {
                PadDocumentListAdapter.super.notifyDataSetChanged();
            }
        });
    }
	
	public void sortData() {
		if (items!=null)
			Collections.sort(items);	
	}
	
	@Override
	public int getCount() {
		// With columns present, one page is added after them for the loading placeholder; with
		// none, the pager gets no pages at all.
		if(columns.size()==0)
			return 0;
		return columns.size() + 1;
	}

	public ColumnOfDocuments getItem(int position) {
        // For example, with a first view, keys 0..3 are positions 0..3; without one, keys 1..3
        // serve positions 0..2.
        return withFirstView ? columns.get(position) : columns.get(position + 1);
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, final int position) {

        final FrameLayout frame = new FrameLayout(context);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        frame.setLayoutParams(layoutParams);

        // Positions at or past the column count get the placeholder, so only real columns start a
        // background task.
        if (position < columns.size()) {
            //noinspection unchecked
            taskPool.put(position, new AsyncTask<Void, Void, ColumnView>() {
                @Override
                protected ColumnView doInBackground(Void... params) {
                    ViewGroup.LayoutParams clayoutParams = new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    ColumnView view = null;
                    try {
                        // The ColumnView is built off the UI thread; if construction throws, null
                        // is returned and the frame stays empty.
                        view = new ColumnView(context, getItem(position));
                        view.setOnItemClickListener(itemClickListener);
                        view.setOnItemLongClickListener(itemLongClickListener);
                        view.setLayoutParams(clayoutParams);
                    } catch (Exception e) {
                        Log.e(TAG, "[update] ColumnView can't instantiate", e);
                    }
                    return view;
                }

                @Override
                protected void onPostExecute(ColumnView view) {
                    // isCancelled guards against a page that destroyItem already removed.
                    if (!isCancelled() && view!=null) {
                        columsPool.put(position, view);
                        view.startLoadImage();
                        frame.addView(view);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
        } else {
            //добавлем заглушку на пустое место
            frame.addView(View.inflate(context, R.layout.pad_documents_list_load_view, null));
        }
        container.addView(frame);
        return frame;
    }

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
        AsyncTask<Void, Void, ColumnView> task = taskPool.get(position);
		if (task!=null) {
			// cancel(true) keeps onPostExecute from running, so no view is added to a frame the
			// pager has dropped.
			task.cancel(true);
            taskPool.remove(position);
		}

        ColumnView columnView = columsPool.get(position);
        if (columnView!=null) {
            columnView.release();
            columsPool.remove(position);
        }
        if (object instanceof View)
		    container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
	
	@Override
	public int getItemPosition(Object object) {
	    // POSITION_NONE makes the pager destroy and recreate every page on each change, since a
	    // position may now map to a different column.
	    return POSITION_NONE;
    }

	@Override
	public float getPageWidth(int position) {
		// In collapsed mode each width is divided by the total area. For example, a first area of
		// 0.5 and regular areas of 0.25 over three regular pages give an area of 1.25, so the
		// first page gets 0.4 and each other page 0.2, summing to 1.
		return (position==0 && withFirstView
                ? PadDocumentListFragment.getFirstPageArea()
                : PadDocumentListFragment.getRegularPageArea()) / (collapsedMode ? columnsArea : 1f);
	}

	public float getColumnsArea() {
		return columnsArea;
	}

    /**
     * Collapsed mode is switched off first because calculateColumnsArea sums getPageWidth, which
     * would otherwise divide by the old area. The async refresh does not touch columnsArea; this
     * method recomputes it.
     */
    public void refreshColumnsArea() {
        setCollapsedMode(false);
        columnsArea = calculateColumnsArea();
    }

	//Сумма ширин всех страниц, используемая при расчете width
	private float calculateColumnsArea() {
		float res = 0f;
		if(columns.size() == 0) {
			res = 1f;
		} else {
			// getCount includes the placeholder page, so its width is part of the sum.
			for (int i = 0; i < getCount(); i++) {
				res += getPageWidth(i);
			}
		}
		return res;
	}

	/**
	 * Each ColumnItem gets its index in the sorted list.
	 */
	private ArrayList<ColumnItem> getColumnItems(ArrayList<Document> documents) {
		ArrayList<ColumnItem> cItems = new ArrayList<ColumnItem>();
		for(int i = 0; i<documents.size(); i++)
			cItems.add(new ColumnItem(documents.get(i), i));
		
		return cItems;
	}

    private synchronized void refreshDistributionAsync(final DistributionCallback callback) {
        // Cancelling the previous run means its callback never fires, and its partial map is never
        // swapped in, because cancelled AsyncTasks skip onPostExecute.
        dropDistribTask();
        distribTask = new AsyncTask<Void, Void, SparseArray<ColumnOfDocuments>>() {
            @Override
            protected SparseArray<ColumnOfDocuments> doInBackground(Void... params) {
                Log.d(TAG, "[update] refreshDistributionAsync: doInBackground (" + hashCode() + ")");
                return refreshDistribution(this);
            }

            @Override
            protected void onPostExecute(SparseArray<ColumnOfDocuments> distributed) {
                Log.d(TAG, "[update] refreshDistributionAsync: onPostExecute  (" + hashCode() + ")");
                // The new map is swapped in on the UI thread and withFirstView is recalculated
                // before the pager is told, so getCount and getItem agree with the new columns.
                columns = distributed;
                withFirstView = columns.get(0)!=null;
                callback.onRefreshed();
            }

            @Override
            protected void onCancelled() {
                Log.d(TAG, "[update] CANCEL refreshDistributionAsync task: " + hashCode());
            }
        }.execute();
    }

    /**
     * Builds the columns from scratch into a new map, which the pager does not see until the
     * caller puts it in place of the old one; a non-null task is checked each item so a cancelled
     * run stops early, giving a partial map.
     */
    private SparseArray<ColumnOfDocuments> refreshDistribution(AsyncTask task) {
        Log.d(TAG, "[update] -- refreshDistribution -> in");
		SparseArray<ColumnOfDocuments> columns = new SparseArray<ColumnOfDocuments>();
		boolean firstFound = false;
		// One Random instance per run is passed to every expandOnFreeSpace call in that run.
		Random r = new Random();
		int columnNum = 0;
		ColumnOfDocuments currentColumn = null;
		
		ArrayList<ColumnItem> cItems = getColumnItems(items);
		Log.d(TAG, "[update] -- refreshDistribution: cItems = "+cItems.size());
		
		for(int i = 0; i < cItems.size(); i++) {

            if (task!=null && task.isCancelled()) {
                Log.d(TAG, "[update] ABORT refreshDistribution (task: " + task.hashCode() + ")");
                return columns;
            }
			
			ColumnItem item = cItems.get(i);
			
			// Items with zero or negative weight get no column, though the end-of-list check below
			// still runs for them.
			if(item.getWeight()>0){
			
				//Первый документ приоритетно идёт в firstView
				if(!firstFound && item.hasBigImage()) {
					// Only the first big-image item goes to key 0; later big-image items are
					// placed in regular columns.
					ColumnOfDocuments first = new ColumnOfDocuments();
					first.addItem(item);
					first.setFirst(true);
					first.expandOnFreeSpace(r);
					first.setRubricTitle(rubricTitle);
					columns.put(0, first);
					firstFound = true;
				} else {
				
					//Колонка полная, а документы еще остались- начинаем новую
					if(currentColumn == null || currentColumn.isFull()) {
						// The counter is raised before each new column, so regular columns start
						// at key 1 and key 0 stays free for the first view.
						columnNum++;
						currentColumn = new ColumnOfDocuments();
					}

					int add = currentColumn.addItem(item);
					switch(add) {
					case -1: //Документ не поместился - повторяем его в новой колонке
						currentColumn.expandOnFreeSpace(r);
						// The decrement makes the loop revisit the same item, and the isFull check
						// on the next pass decides whether a new column opens for it.
						i--;
						columns.put(columnNum, currentColumn);
						break;
					case 0: //Колонка заполнилась и документов на ней не увеличить
						columns.put(columnNum, currentColumn);
						break;
					default: //add = 1 Пока колонка не заполнилась (или не вышла за вес)
						break;
							
					}
				}
			}
			
			//Если закончился весь набор, добавляем последнюю колонку
			if(i==cItems.size()-1 && currentColumn != null) {
				// When the column was already stored by case 0 or -1, this put overwrites the same
				// key with the same column.
				currentColumn.expandOnFreeSpace(r);
				columns.put(columnNum, currentColumn);
			}
		}

        Log.d(TAG, "[update] -- refreshDistribution -> out");
        return columns;
	}

    private synchronized void dropDistribTask() {
        if (distribTask!= null) {
            distribTask.cancel(true);
            distribTask = null;
        }
    }

    /**
     * Cancels the distribution task and every pending column task and empties the task pool;
     * finished ColumnViews in columsPool are not released here.
     */
    public void release() {
        Log.d(TAG, "[update] RELEASE ADAPTER (pool size: "+taskPool.size()+")");
        dropDistribTask();
        for (int i=0; i<taskPool.size(); i++) {
            AsyncTask<Void, Void, ColumnView> task = taskPool.valueAt(i);
            if (task!=null) {
                task.cancel(true);
            }
        }
        taskPool.clear();
    }

	public interface OnColumnItemClickLIstener {
		void onItemClick(View view, Document doc, int colPos);
	}

	public interface OnColumnItemLongClickLIstener {
		void onItemLongClick(View view, Document doc, int colPos, View anchor);
	}

    /**
     * Called on the UI thread after a new column map has replaced the old one.
     */
    public interface DistributionCallback {
        void onRefreshed();
    }
}
