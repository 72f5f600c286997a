/*
 * Renders one document cell. An advert item gets the advert layout only. Any other item gets the
 * first-cell or regular layout, filled with date, title, announce and the body text reduced from
 * HTML to plain text. Nothing is fetched until loadImage runs: it fetches the big or medium image
 * through the application's Volley ImageLoader, resizes the image view to the cell width at the
 * image's aspect ratio, and then shortens the text views to fit their height. release removes the
 * layout listeners from those text views.
 */
package ru.vellevan.bfm.view.pad;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.util.ArrayList;

import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.HtmlNode;
import org.htmlcleaner.TagNode;
import org.htmlcleaner.TagNodeVisitor;

import ru.vellevan.bfm.BfmApplication;
import ru.vellevan.bfm.R;
import ru.vellevan.bfm.model.pad.ColumnItem;
import ru.vellevan.bfm.util.UiUtil;
import ru.vellevan.bfm.view.interfaces.OnDoubleAvoidClickListener;

public class ColumnViewItem extends FrameLayout {

	
	public PadTitleView title;
	public ImageView img;
	public View progress;
	public TextView date;
	
	public TextView docTitle;
	public TextView announce;
	public TextView text;
	/**
	 * Announce, text and title, shortened by height once the layout is known; stays null for
	 * advert cells.
	 */
	private ArrayList<TextView> elipsisibleTextViews;
	
	private final HtmlCleaner cleaner;
	private Context context;
	
	private boolean isFirst;
	public ColumnItem item;
	/**
	 * Set by the HTML traversal in init when it meets the body tag, then read to get the inner
	 * HTML.
	 */
	private TagNode body;

	public ColumnViewItem(Context context, ColumnItem item, boolean isFirst, String title) {
		super(context);
	
		this.context = context;
		cleaner = new HtmlCleaner();
		this.isFirst = isFirst;
		// Advert cells store only the item; findViews is not run, so the public view fields stay
		// null.
		if(item.isAdvert()){
        	inflate(context, R.layout.pad_documents_list_advert_view, this);
        	this.item = item;
        }else{
        	inflate(context, isFirst ? R.layout.pad_documents_list_firts_view : R.layout.pad_documents_list_item_view, this);
        	init(item, title);	
        }
		setBackgroundResource(R.drawable.pad_document_list_selector);
	}
	
	public ColumnViewItem(Context context, ColumnItem item) {
		this(context, item, false, null);
	}
	
	public boolean hasImage() {
		
		// A first cell counts as having an image whatever the item says, because it loads the big
		// image.
		return isFirst || item.hasMediumImage();
	}
	
	
	private void findViews() {
		
		title = (PadTitleView) findViewById(R.id.pad_document_list_view_title);
		img = (ImageView) findViewById(R.id.pad_doc_list_item_view_image);
		progress = findViewById(R.id.pad_doc_list_item_view_image_progress);
		date = (TextView) findViewById(R.id.pad_doc_list_view_document_date);		
		docTitle = (TextView) findViewById(R.id.pad_doc_list_view_document_title);
		announce = (TextView) findViewById(R.id.pad_doc_list_view_document_announce);
		text = (TextView) findViewById(R.id.pad_doc_list_view_document_text);
		
		elipsisibleTextViews = new ArrayList<TextView>(3);
		elipsisibleTextViews.add(announce);
		elipsisibleTextViews.add(text);
		elipsisibleTextViews.add(docTitle);
	}
	
	
	private void elipsiseText() {
		
		for (TextView textView : elipsisibleTextViews) {
			
			UiUtil.elipsizeTextViewByHeight(textView);
		}
	}
	
	
	public void release() {
		
		// elipsisibleTextViews is null for advert cells, which never ran findViews.
		if (elipsisibleTextViews != null) {
			
			for (TextView textView : elipsisibleTextViews) {
				
				UiUtil.removeOnGlobalLayoutListener(textView);
			}
		}
	}
	
	
	private void init(ColumnItem item, String titleText) {
		
		findViews();
		
		this.item = item;
		
		// for first view set title
		if (isFirst) {
			
			title.setTitle(titleText);
		} else { //every other view downloads image
			
			if(item.hasMediumImage()){
				// INVISIBLE keeps the image's space in the layout while the progress view is shown
				// in its place.
				img.setVisibility(View.INVISIBLE);
				progress.setVisibility(View.VISIBLE);
			} else {
				// With no medium image, both views are hidden, so the text can take the space.
				progress.setVisibility(View.GONE);
				img.setVisibility(View.GONE);
			}
		}
		
		//set text
		if(item.getDocument().isAlreadyRead()){
			// Documents already read are shown with all four text views in gray.
			int color = context.getResources().getColor(R.color.text_gray);
			date.setTextColor(color);
			docTitle.setTextColor(color);
			announce.setTextColor(color);
			text.setTextColor(color);
		}
		date.setText(item.getCItemDate());
		docTitle.setText(item.getCItemTitle());
		announce.setText(item.getCItemAnnounce());
		
		// clean text
		TagNode root = cleaner.clean(item.getCItemText());
		// The visitor returns true for every node, so the whole tree is visited.
		root.traverse(new TagNodeVisitor() {
			
			@Override
			public boolean visit(TagNode parent, HtmlNode node) {
				if (node instanceof TagNode) {  
					 
					  TagNode tag = (TagNode) node;
					  
					  String tagName = tag.getName();  
					            
					    // Script and head content is removed so that it does not end up in the
					    // cell text.
					    if ("script".equals(tagName) || "head".equals(tagName)) {  
					          
					        tag.removeFromTree();  
					    }  else if ("img".equals(tagName)) { 
					          
					        tag.removeFromTree();  
					  
					    }  else if("div".equals(tagName) || "p".equals(tagName)) {  
					          
					        //delete div or p containing img tag and space
					  
					        String tagClass = tag.getAttributeByName("class");  
					        // Elements with class "img" hold pictures and are removed whole.
					        if (tagClass != null && tagClass.equals("img")) {  
					                      
					            tag.removeFromTree();  
					          
					        } else {
					        	
					        	String text = tag.getText().toString().trim();
					        	// 160 is the no-break space, so a div or p whose trimmed text is
					        	// empty or only that one character is removed.
					        	if (text.isEmpty() || text.length() == 1 && text.charAt(0) == 160) {
					        		tag.removeFromTree();
					        	}
					        }  
					          
					    } else if ("body".equals(tagName)) {
					    	
					    	body = tag;
					    }

				}
				return true;
			}
		});

		// Html.fromHtml followed by toString drops all markup and styling, leaving plain text.
		String html = cleaner.getInnerHtml(body);
		Spanned s = Html.fromHtml(html);
		text.setText(s.toString());
	}
	
	
	
	public void loadImage() {
		
		// Posting defers the work to the view's message queue instead of running it inside the
		// caller.
		post(new Runnable() {
			
			@Override
			public void run() {
				
				// Advert cells have no image and no text views to shorten, so they do nothing
				// here.
				if (hasImage()) {
					
					//load image
					loadImage(img, isFirst ? item.getDocument().getBigImageUrl() : item.getDocument().getMediumImageUrl(), progress);
				} else if(!item.isAdvert()){
					
					// don't have image. Need to elipsize text, because it's height is wrap content
					elipsiseText();
				}
			}
		});
	}
	
	
	@Override
	public void setOnClickListener(OnClickListener l) {
		// Every listener set on a cell is wrapped, so a second tap within a second is ignored.
		super.setOnClickListener(new OnDoubleAvoidClickListener(l));
	}
	
	
	private void correctImageViewSize(final ImageView img, final int imageW, final int imageH) {
		
				// correct size
				post(new Runnable() {
					
					@Override
					public void run() {
						
						int frameW = getWidth();
						// The 1f makes the math floating point: a cell 400 px wide and an 800 by
						// 600 image give a height of 300.
						int height = (int) (1f * frameW * imageH/imageW);
						LayoutParams p = new LayoutParams(LayoutParams.MATCH_PARENT, height);
						img.setLayoutParams(p);
						
						// Text is shortened only after the image height is set, so it fits the
						// space that is left.
						elipsiseText();
					}
				});
	}
	
	
	private void loadImage(final ImageView img, String url, final View progress) {
		
		BfmApplication.getInstance().getImageLoader().get(url, new ImageLoader.ImageListener() {
           
			@Override
            public void onErrorResponse(VolleyError error) {
            	// No image comes: the cell shows none, and its text fills the space.
            	img.setVisibility(View.GONE);
            	progress.setVisibility(View.GONE);
            	elipsiseText();
            }
            
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
            	
            	Bitmap bmp = response.getBitmap();
            	
            	// Volley first calls back at once with no bitmap while the request runs; the
            	// progress stays until the bitmap or the error comes.
            	if (bmp == null && !isImmediate) {
            		
            		img.setVisibility(View.GONE);
            		progress.setVisibility(View.GONE);
            	} else if (bmp != null) {
            		
            		// The resize is posted and runs after the bitmap has been set on the view.
            		correctImageViewSize(img, bmp.getWidth(), bmp.getHeight());
	            	img.setImageBitmap(bmp);
	            	img.setVisibility(View.VISIBLE);
	            	progress.setVisibility(View.GONE);
            	}
            }
        });
	}
}
