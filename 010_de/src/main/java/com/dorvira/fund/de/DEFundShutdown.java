package com.dorvira.fund.de;

import com.dorvira.common.fund.DefaultShutdown;

/**
 *		DE Fund downloader/condensor
 *
 */
public class DEFundShutdown
	extends DefaultShutdown {
}
