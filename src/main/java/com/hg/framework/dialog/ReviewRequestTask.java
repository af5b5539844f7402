/*
 * Creates a Play review manager on the owner and requests review info, which is stored on the
 * owner so its rate button can launch the review flow.
 */
package com.hg.framework.dialog;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.hg.framework.FrameworkWrapper;

class ReviewRequestTask implements Runnable {

    final DialogBackendRateMe owner;

    ReviewRequestTask(DialogBackendRateMe owner){this.owner=owner;}

    @Override
    public void run(){
        //request review info
        owner.reviewManager = ReviewManagerFactory.create(FrameworkWrapper.getActivity());
        Task<ReviewInfo> request = this.owner.reviewManager.requestReviewFlow();
        request.addOnCompleteListener(task-> {
            // A failed request counts as the later button: it schedules and saves the next prompt
            // and fires button 1.
            if (task.isSuccessful()) {
                owner.reviewInfo = task.getResult();
            }
            else {
                //review rate me message failed
                owner.onBackClicked();
            }
        });
    }
}
