int mixbox_placeholder; // SKELETON: replaced by the capture work
