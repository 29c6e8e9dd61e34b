    // The first commit's nested FetchPlansCallable of PersistentStoreManager. It stands twice: the
    // top-level FetchPlansCallable.java, which also creates a new subscriber's default plans, is the
    // copy that is built; this file stays out of the build (pom.xml excludes, README).

    /**
     * Fetches the plan configs of one subscriber.
     */
    private static class FetchPlansCallable implements Callable<List<PlanConfig>>
    {
        // -------------------------------------------------------------------------------------------
        // BEGIN: Attributes
        // -------------------------------------------------------------------------------------------

        private PersistentStoreManager manager = null;
        private MobileSubscriber       subscriber = null;

        // -------------------------------------------------------------------------------------------
        // END: Attributes
        // BEGIN: Lifecycle
        // -------------------------------------------------------------------------------------------

        FetchPlansCallable(final PersistentStoreManager manager, final MobileSubscriber subscriber)
        {
            // The manager is kept so call() can reuse its getAllPlanConfigs.
            this.manager = manager;
            this.subscriber = subscriber;
        }

        // -------------------------------------------------------------------------------------------
        // END: Lifecycle
        // -------------------------------------------------------------------------------------------

        /**
         * @see java.util.concurrent.Callable#call()
         */
        @Override
        public List<PlanConfig> call() throws Exception
        {
            List<PlanConfig> result = new ArrayList<PlanConfig>();

            List<PlanConfig> allPlans = this.manager.getAllPlanConfigs();
            for (PlanConfig planConfig : allPlans)
            {
                // Plans are filtered in memory by MobileSubscriber.equals rather than in SQL, so
                // the cost grows with the total number of plan configs, not with this subscriber's
                // count.
                if (planConfig.getSubscriber().equals(this.subscriber))
                {
                    result.add(planConfig);
                }
            }

            return result;

        }

    }

