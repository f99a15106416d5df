package dev.rallavia.ui.startup
