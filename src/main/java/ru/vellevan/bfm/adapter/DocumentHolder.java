package ru.vellevan.bfm.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;

import java.util.Date;

import org.apache.commons.lang.StringUtils;

import ru.vellevan.bfm.BfmApplication;
import ru.vellevan.bfm.R;
import ru.vellevan.bfm.dao.DocumentDAO;
import ru.vellevan.bfm.dao.FavoritesDocumentDAO;
import ru.vellevan.bfm.model.Document;
import ru.vellevan.bfm.service.FavoritesService;
import ru.vellevan.bfm.thirdparty.imagecache.ImageCache;
import ru.vellevan.bfm.util.DateUtil;
import ru.vellevan.bfm.util.ImageSetter;
import ru.vellevan.bfm.util.Settings;
import ru.vellevan.bfm.view.DocumentCellView;

/**
 * Класс, являющийся основным видежтом области документа
 * и настраивающий его в зависимости от полученного извне и хранимого объекта {@link Document}
 */
public class DocumentHolder {

    private static final String TAG = "[BFM] DocumentHolder";

    /**
     * Для получения ресурсов и запуска сервиса избранного
     */
    private Context context;
    /**
     * Класс, двухстроковой ячейки документа, который этим холдером наполняется и конфигурируется
     */
    private DocumentCellView cell;
    /**
     * Класс, осуществляющий подкачку изображений.
     */
    private ImageSetter imageSetter;

    private DocumentDAO.DocumentParentType documentType;

    private Settings settings;

    /**
     * One holder is bound to one cell view and is reused as the cell is recycled for other
     * documents.
     */
    public DocumentHolder(Context context, DocumentCellView cell, ImageCache imageCache, Settings settings, DocumentDAO.DocumentParentType documentType) {
        this.context = context;
        this.cell = cell;
        this.imageSetter = new ImageSetter(imageCache, context.getResources());
        this.settings = settings;
        this.documentType = documentType;
    }

    /**
     * The favorites listener is cleared first because its closure holds the context and the cell;
     * nulling the fields alone would not drop the cell's reference to it.
     */
    public void release() {
        this.context = null;
        this.cell.setFavoritesOnClickListener(null);
        this.cell = null;
        this.imageSetter = null;
        this.settings = null;
        this.documentType = null;
    }

    private OnSearchedFavoriteClickListener onSearchedFavoriteClickListener;

    public void setOnSearchedFavoriteClickListener(OnSearchedFavoriteClickListener onSearchedFavoriteClickListener) {
        this.onSearchedFavoriteClickListener = onSearchedFavoriteClickListener;
    }

    public interface OnSearchedFavoriteClickListener {
        void onClick(View v, Document document);
    }

    /**
     * Отдельный метод по установке кнопки избранного.
     * <p/>
     * Мы самостоятельно проверяем, есть ли такой документ в избранном.
     *
     * @param document который мы закладываем
     */
    private void initFavoritesBtn(final Document document) {
        //init favorites button
        final FavoritesDocumentDAO favoritesDAO = new FavoritesDocumentDAO();
        // The listener is replaced on each setDocument, so it always acts on the document most
        // recently bound to this recycled cell.
        cell.setFavoritesOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, FavoritesService.class);
                // The local flag and icon color change at once; the favorites service is started
                // after the external listener has run.
                intent.putExtra("DOCUMENT_TYPE", documentType);
                intent.putExtra("DOCUMENT_ID", document.documentID);
                if (document.isFavorite()) {
                    document.setFavorite(false);
                    cell.getFavoritesIcon().setTextColor(context.getResources().getColor(R.color.text_gray));
                    BfmApplication.Analytics.trackEvent("Favorites", "Remove", document.title, (long) document.documentID);
                } else {
                    document.setFavorite(true);
                    cell.getFavoritesIcon().setTextColor(context.getResources().getColor(R.color.pink));
                    BfmApplication.Analytics.trackEvent("Favorites", "Add", document.title, (long) document.documentID);
                }
                // Сообщаем внешнему слушателю о нажатии на звездочку
                if (onSearchedFavoriteClickListener != null) {
                    onSearchedFavoriteClickListener.onClick(v, document);
                }

                context.startService(intent);
            }
        });
        //set favorites status
        cell.getFavoritesIcon().setTextColor(context.getResources().getColor(
                favoritesDAO.findByDocumentID(document.documentID) != null ? R.color.pink : R.color.text_gray));
    }

    /**
     * Основной метод установки документа, который отрабатывает настройку холдера.
     *
     * @param document который ма вклеиваем
     */
    public void setDocument(Document document) {
        // Сбрасываем ячейку к нормальному и дефолтному виду
        cell.normal();
        // The cell is reset first because a recycled cell may still be blurred or styled from an
        // earlier document.
        cell.defaultState();

        cell.getTitle().setText(buildTitleHtml(document.title, document.announceText, document.fullText, document.publicationTime));
        // The date is formatted from publicationTime, and getTitle also dereferences it, so a
        // document without a publication time cannot be shown.
        cell.getTime().setText(DateUtil.formatSmartTime(document.publicationTime));

        initFavoritesBtn(document);

        // processImage gets settings.canLoadImages() and a placeholder drawable for the image.
        imageSetter.processImage(document.getImageUrl(), cell, settings.canLoadImages(), true, R.drawable.image_placeholder);

        // Для прочитанного документа применяем эффект размытия.
        if (document.isAlreadyRead()) {
            cell.blur();
        }
    }

    /**
     * The spaces leave room for the icons drawn over the start of the title.
     */
    private String getTitle(String title, Date publicationTime) {
        StringBuilder prefix = new StringBuilder();
        // Отступ подобран вручную, чтобы заголовок выводился после иконок; при смене шрифта его потребуется пересчитать
        prefix.append("                     ");

        // Если документ вышел не в этом(текущем) году
        if (publicationTime.getTime() < DateUtil.currentYear().getTime()) {
            // Documents from earlier years get six more spaces of room, since their date is drawn
            // over the title as well.
            prefix.append("      ");
        }

        return prefix.toString() + title;
    }

    /**
     * Данный метод настраивает отображение заголовка:
     * lead(выделение жирным) и body(подпись серым цветом)
     */
    private Spannable buildTitleHtml(String title, String announceText, String fullText, Date publicationTime) {
        String interpolatedTitle = getTitle(title, publicationTime);

        String body;
        String lead;

        // An empty or null announce falls back to the full text with HTML markup stripped.
        if (StringUtils.isEmpty(announceText)) {
            // Без анонса берем текст документа целиком
            body = Html.fromHtml(fullText).toString();
        } else {
            body = announceText;
        }

        lead = interpolatedTitle;

        // Lead and body are joined by a newline. The bold span covers the lead, and the gray span
        // starts one past it, skipping the newline.
        Spannable styledTitle = new SpannableString(lead + "\n" + body);
        styledTitle.setSpan(new StyleSpan(Typeface.BOLD), 0, lead.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        styledTitle.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.text_gray)), lead.length() + 1, styledTitle.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        return styledTitle;
    }
}
