/*
 * Extends the document detail screen so that a Blog can travel in the fragment arguments. create
 * stores the document id, the parent type and an optional blog. buildWebViewTaskLoader then uses a
 * loader built from that blog when one is present, and otherwise keeps the inherited loader.
 */
package ru.vellevan.bfm.fragment.pad;

import android.os.Bundle;

import ru.vellevan.bfm.dao.DocumentDAO;
import ru.vellevan.bfm.fragment.details.DocumentDetailFragment;
import ru.vellevan.bfm.model.Blog;
import ru.vellevan.bfm.task.InitWebViewTaskLoader;

/**
 * Класс {@link ru.vellevan.bfm.fragment.details.DocumentDetailFragment} для планшета, с возможностью передачи блога
 * {@link ru.vellevan.bfm.model.Blog}
 *
 * @see ru.vellevan.bfm.fragment.details.DocumentDetailFragment
 */
public class PadDocumentDetailFragment extends DocumentDetailFragment {

    public static final String KEY_BLOG = "KEY_BLOG";

    public static PadDocumentDetailFragment create(int documentId, DocumentDAO.DocumentParentType documentParentType,
                                                   Blog blog) {
        Bundle args = new Bundle();
        args.putInt("DOCUMENT_ID", documentId);
        args.putSerializable("DOCUMENT_PARENT_TYPE_ID", documentParentType);
        // The blog may be null; buildWebViewTaskLoader then falls back to the parent's loader.
        args.putSerializable(KEY_BLOG, blog);
        PadDocumentDetailFragment f = new PadDocumentDetailFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    protected InitWebViewTaskLoader buildWebViewTaskLoader() {
        Blog blog = (Blog) getArguments().getSerializable(KEY_BLOG);

        // A non-null blog gets a loader built from it, the inherited document, BASIC_FONT_SIZE and
        // singlePage.
        return blog == null ?
               super.buildWebViewTaskLoader() : new InitWebViewTaskLoader(getActivity(), blog, document,
                BASIC_FONT_SIZE, singlePage);
    }
}
