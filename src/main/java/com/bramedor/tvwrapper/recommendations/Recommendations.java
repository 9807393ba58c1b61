/*
 * Defines the service contract, the loaded-items callback and the JSON shape of one feed entry.
 */
package com.bramedor.tvwrapper.recommendations;

import java.util.List;

public class Recommendations {
    public interface IRecommendationsService {
         void SetRecommendationFeeds(String json);
         void GetRecommendations(RecommendationsLoadedListener listener);
    }

    public interface RecommendationsLoadedListener {
        void OnRecommendationsLoaded(List<RecommendationItem> recommendationItems);
    }

    public class TVAppRecommendationFeedItem {
        public String url;
        public PostData postData;
        public String method;
        /**
         * RecommendationsService stops a feed once this many items are added; 0 or less still lets
         * one item through.
         */
        public int maxItems;


        public class PostData {
            public String token;
            public String userId;
        }
    }

}
